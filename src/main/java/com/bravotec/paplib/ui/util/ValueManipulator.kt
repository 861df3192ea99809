/*
 * Shows a value scale on an ObjectLayerView2 that tracks the difference between two float
 * arguments of a referenced filter. start attaches the scale, makes the view visible and enabled,
 * syncs once and subscribes, so each filter change flashes the scale and resyncs it. stop
 * detaches, disables and unsubscribes.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.gui.ObjectLayerView2.ValueScale
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener

class ValueManipulator(val objectLayerView2: ObjectLayerView2, val effectType: EffectType,
                           val filterRef: String, val centerX: String, val centerY: String, val radius: String){
    internal var shape : ValueScale = objectLayerView2.ValueScale();

    internal var filter: Filter? = null
    internal var listener: FilterListener? = null

    fun start(){
        objectLayerView2.add(shape)

        ((objectLayerView2.context) as Activity).runOnUiThread{ objectLayerView2.visibility = View.VISIBLE }

        objectLayerView2.setDisabled(false)

        filter = effectType.filter.getRef(filterRef)
        if (filter != null) {
            sync(filter as Filter)
        }

        listener = FilterListener { filter, _ ->
            shape.fadeIn(0)
            shape.fadeOut(1500)
            sync(filter)
        }
        filter?.addListener(listener)
    }

    fun stop(){
        objectLayerView2.remove(shape)
        objectLayerView2.setDisabled(true)
        filter?.removeListener(listener)
    }

    fun sync(f: Filter){
        val x = f.getArgAsFloat(centerX)
        val y = f.getArgAsFloat(centerY)
        val r = f.getArgAsFloat(radius)

        // The scale changes only when both arguments are present: centerX 0.2 and centerY 0.7 show
        // 0.5, and otherwise the previous value stays.
        if (x != null && y != null) {
            shape.setValue(y-x)
        }

        objectLayerView2.postInvalidate()
    }

    fun setVisible(visible: Boolean) {
        shape.setVisible(visible);
    }
}
