/*
 * Draws a circle on an overlay view that follows three float args of a filter looked up from an
 * effect, and shows those args as the inverted circle. start adds the shape, enables the view,
 * syncs from the current args and then subscribes to the filter. Each notification flashes the
 * shape and resyncs it. stop removes the shape, disables the view and unsubscribes.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener

public class CircularManipulatorInverse(public val objectLayerView2: ObjectLayerView2, public val effectType: EffectType, public val filterRef: String, public val centerX: String, public val centerY: String, public val radius: String) {
    internal var shape = objectLayerView2.CircularArea(0.5f, 0.5f, 0.1f)
    internal var filter: Filter? = null
    internal var listener: FilterListener? = null

    public fun start() {
        objectLayerView2.add(shape)
        (objectLayerView2.context as Activity).runOnUiThread {
            objectLayerView2.setVisibility(View.VISIBLE)
        }
        objectLayerView2.setDisabled(false)

        filter = effectType.getFilter().getRef(filterRef)
        filter?.let { sync(it) }

        listener =
                FilterListener { filter, argRef ->
                    shape.fadeIn(0)
                    shape.fadeOut(1500)
                    sync(filter)
                }
        filter?.addListener(listener)
    }

    public fun stop() {
        objectLayerView2.remove(shape)
        objectLayerView2.setDisabled(true)
        filter?.removeListener(listener)
    }

    public fun sync(f: Filter) {
        val centerXVal = f.getArgAsFloat(centerX)
        val centerYVal = f.getArgAsFloat(centerY)
        val radiusVal = f.getArgAsFloat(radius)

        // The filter args describe the inverse mapping, so the shape shows the inverted circle
        if (centerXVal != null && centerYVal != null && radiusVal != null) {
            // Example: centerX 0.2, centerY -0.4 and radius 0.5 give center (-0.4, 0.8) and radius
            // 2. If any arg is null, the shape keeps its old geometry.
            shape.setCenter(-centerXVal / radiusVal, -centerYVal / radiusVal)
            shape.setRadius(1f / radiusVal)
        }
        objectLayerView2.postInvalidate()
    }

    public fun setVisible(visible: Boolean) {
        shape.setVisible(visible)
    }
}
