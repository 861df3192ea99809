/*
 * Mirrors a filter's centre and radius arguments onto a circle on an ObjectLayerView2, drawing the
 * circle at half the filter's radius. start adds the circle, shows and enables the layer, syncs
 * from the filter named by filterRef, and registers a listener. On each notification the listener
 * flashes the circle and syncs again. stop removes the circle, disables the layer and drops the
 * listener.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener

class CircularManipulatorHalfRadius(val objectLayerView2: ObjectLayerView2, val effectType: EffectType, val filterRef: String, val centerX: String, val centerY: String, val radius: String) {
    internal var shape: ObjectLayerView2.CircularArea = objectLayerView2.CircularArea(0.5f, 0.5f, 0.1f)
    internal var filter: Filter? = null
    internal var listener: FilterListener? = null

    fun start() {
        objectLayerView2.add(shape)
        (objectLayerView2.context as Activity).runOnUiThread { objectLayerView2.visibility = View.VISIBLE }
        objectLayerView2.setDisabled(false)

        // If filterRef does not resolve, nothing is synced and no listener is registered.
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
        // the shape shows half of the filter's radius
        val rr = source.getArgAsFloat(radius)!! / 2
        if (xx != null && yy != null) {
            shape.setCenter(xx, yy)
        }
        // rr is half the filter's radius, so 0.4 becomes 0.2. A missing radius argument makes the
        // !! above throw, while a missing centre only skips setCenter.
        shape.setRadius(rr)
        objectLayerView2.postInvalidate()
    }
}
