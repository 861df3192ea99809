/*
 * Drives a scanlines overlay on an ObjectLayerView2 from three float arguments of a filter looked
 * up by reference in the effect type. start attaches the shape, shows and enables the view, syncs
 * once and then subscribes, so each filter change flashes the shape and resyncs it. stop detaches,
 * disables and unsubscribes. sync maps centerY to intensity, centerX to a snapped angle and radius
 * to a line count.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.gui.ObjectLayerView2.ScanlinesFeedback
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener
import kotlin.math.PI
import kotlin.math.floor

class ScanlinesManipulator(val objectLayerView2: ObjectLayerView2, val effectType: EffectType,
                           val filterRef: String, val centerX: String, val centerY: String, val radius: String){
    internal var shape : ScanlinesFeedback = objectLayerView2.ScanlinesFeedback();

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

        // The lambda's filter is the one the callback passes in, not the field.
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

        if (y != null) {
            shape.intensity = y
        }
        if (x != null) {
            // snap the angle to multiples of PI/12
            shape.angle = ((floor(x*3.0+0.5))/12*PI).toFloat()
        }
        if (r != null) {
            // A radius argument of 0.25 yields 25 lines.
            shape.lines = r*100
        }

        objectLayerView2.postInvalidate()
    }

    fun setVisible(visible: Boolean) {
        shape.setVisible(visible);
    }
}
