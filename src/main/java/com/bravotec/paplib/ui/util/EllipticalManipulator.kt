/*
 * Mirrors a filter's ellipse args (center, scale, rotation, aspect ratio) onto an elliptical area
 * drawn in an overlay view. start shows the view, resolves the filter by reference, applies its
 * current args and subscribes. Each change then fades the shape in, fades it out and reapplies
 * every arg. stop removes the shape, disables the view and drops the listener.
 */
package com.bravotec.paplib.ui.util

import android.app.Activity
import android.view.View
import com.bravotec.gui.ObjectLayerView2
import com.bravotec.paplib.effect.EffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.FilterListener
import kotlin.math.pow

public class EllipticalManipulator(public val objectLayerView2: ObjectLayerView2, public val effectType: EffectType, public val filterRef: String, public val centerX: String, public val centerY: String, public val scale: String, public val angle: String, public val aspectRatio: String) {
    internal var shape = objectLayerView2.EllipticalArea(0.5f, 0.5f, 0.1f, 1f, 0f)
    internal var filter: Filter? = null
    internal var listener: FilterListener? = null

    public fun start() {
        objectLayerView2.add(shape)
        (objectLayerView2.context as Activity).runOnUiThread {
            objectLayerView2.setVisibility(View.VISIBLE)
        }
        objectLayerView2.setDisabled(false)

        filter = effectType.getFilter().getRef(filterRef)
        // Syncing before the listener is attached draws the current state at once instead of
        // waiting for the first change. With no matching filter, nothing is synced or subscribed.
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
        val scaleVal = f.getArgAsFloat(scale)
        val angleVal = f.getArgAsFloat(angle)
        val aspectRatioVal = f.getArgAsFloat(aspectRatio)

        if (centerXVal != null && centerYVal != null) {
            shape.setCenter(centerXVal, centerYVal)
        }

        if (scaleVal != null) {
            shape.setScale(scaleVal)
        }

        if (angleVal != null) {
            shape.setRotation(angleVal)
        }

        // The aspect ratio arg is an exponent of 1.05
        if (aspectRatioVal != null) {
            val base = 1.05
            // Example: arg 0 gives 1, arg 10 gives about 1.629 and arg -10 about 0.614, so equal
            // steps either way scale the ratio by equal factors.
            shape.setAspectRatio(base.pow(aspectRatioVal.toDouble()).toFloat())
        }

        objectLayerView2.postInvalidate()
    }

    public fun setVisible(visible: Boolean) {
        shape.setVisible(visible)
    }
}
