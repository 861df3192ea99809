/*
 * Ties a hue selection shape on an overlay view to a filter's center and radius args. start makes
 * the view visible and enabled, syncs from the referenced filter and subscribes, and each
 * notification restarts the fade and resyncs. stop reverses these steps, and setVisible toggles
 * only the shape.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener

public class HueSelectionManipulator(public val objectLayerView2: ObjectLayerView2, public val effectType: EffectType, public val filterRef: String, public val centerX: String, public val centerY: String, public val radius: String) {
    internal var shape = objectLayerView2.HueSelection(0f, 0f, 1f)
    internal var filter: Filter? = null
    internal var listener: FilterListener? = null

    public fun start() {
        objectLayerView2.add(shape)
        (objectLayerView2.context as Activity).runOnUiThread {
            objectLayerView2.setVisibility(View.VISIBLE)
        }
        objectLayerView2.setDisabled(false)

        filter = effectType.getFilter().getRef(filterRef)
        // When the lookup yields null, the field stays null, so nothing is synced or subscribed
        // and stop's removeListener is skipped.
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

        if (centerXVal != null && centerYVal != null) {
            shape.setCenter(centerXVal, centerYVal)
        }

        if (radiusVal != null) {
            shape.setRadius(radiusVal)
        }

        // postInvalidate requests a redraw and may be called off the UI thread, so sync works from
        // whichever thread the listener fires on.
        objectLayerView2.postInvalidate()
    }

    public fun setVisible(visible: Boolean) {
        shape.setVisible(visible)
    }
}
