/*
 * Keeps a box shape on an ObjectLayerView2 in step with three arguments of a filter found through
 * filterRef. start adds the shape, shows and enables the layer, copies the current arguments into
 * the shape, and registers a listener. On each filter notification the listener flashes the shape
 * and copies the arguments again. stop removes the shape, disables the layer and unregisters the
 * listener.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener

class BoxManipulator(val objectLayerView2: ObjectLayerView2, val effectType: EffectType, val filterRef: String, val centerX: String, val centerY: String, val radius: String) {
    /**
     * The default centre of 0.5, 0.5 and size of 0.1 stay until the filter supplies values.
     */
    internal var shape: ObjectLayerView2.BoxArea = objectLayerView2.BoxArea(0.5f, 0.5f, 0.1f)
    internal var filter: Filter? = null
    internal var listener: FilterListener? = null

    fun start() {
        objectLayerView2.add(shape)
        (objectLayerView2.context as Activity).runOnUiThread { objectLayerView2.visibility = View.VISIBLE }
        objectLayerView2.setDisabled(false)

        // When the reference does not resolve, the shape keeps its defaults and no listener is
        // attached.
        filter = effectType.filter.getRef(filterRef)
        if (filter != null) {
            sync(filter!!)
        }
        listener = FilterListener { filter, failed ->
            shape.fadeIn(0)
            shape.fadeOut(1500)
            sync(filter)
        }
        filter?.addListener(listener)
    }

    fun stop() {
        objectLayerView2.remove(shape)
        objectLayerView2.setDisabled(true)
        filter?.removeListener(listener)
    }

    fun sync(source: Filter) {
        val xx = source.getArgAsFloat(centerX)
        val yy = source.getArgAsFloat(centerY)
        val rr = source.getArgAsFloat(radius)
        // The centre is set only when both coordinates are present; the radius is applied on its
        // own.
        if (xx != null && yy != null) {
            shape.setCenter(xx, yy)
        }
        if (rr != null) {
            shape.setRadius(rr)
        }
        objectLayerView2.postInvalidate()
    }

    fun setVisible(visible: Boolean) {
        shape.setVisible(visible)
    }
}
