/*
 * Keeps a color-change selection shape on an overlay view in step with a filter's center and
 * radius args. start shows and enables the view, syncs once from the filter found by reference,
 * then registers a listener that flashes the shape and resyncs on each change. stop removes the
 * shape, disables the view and unregisters the listener.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener

public class ColorChangeSelectionManipulator(public val objectLayerView2: ObjectLayerView2, public val effectType: EffectType, public val filterRef: String, public val centerX: String, public val centerY: String, public val radius: String) {
    internal var shape = objectLayerView2.ColorChangeSelection(0f, 0f, 1f)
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

        // Center and radius are applied independently: a null center arg leaves the old center in
        // place, but a present radius is still set.
        if (centerXVal != null && centerYVal != null) {
            shape.setCenter(centerXVal, centerYVal)
        }

        if (radiusVal != null) {
            shape.setRadius(radiusVal)
        }

        objectLayerView2.postInvalidate()
    }

    public fun setVisible(visible: Boolean) {
        shape.setVisible(visible)
    }
}
