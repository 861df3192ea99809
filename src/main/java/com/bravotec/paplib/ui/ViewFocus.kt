/*
 * Draws a pulsing set of concentric rings centred on another view, driven by a background thread.
 * focus stores the target, colour, maximum radius and duration, then starts the thread unless one
 * is already running. On each tick, update recomputes radius and alpha from the time since the
 * first tick, and the thread posts invalidate to the UI thread, where onDraw paints the rings. The
 * loop ends when the duration has passed or when the target, once hidden, has faded out. The
 * thread then clears its state so the next focus starts fresh.
 */
package com.bravotec.paplib.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.bravotec.gui.AndroidUtils

/**
 * Lightweight view that draws an animated circular target centred on a given view.
 */
class ViewFocus @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    protected var updateThread: Thread? = null
    protected var color: Int = 0
    protected var duration: Long = 0
    protected var invisibleTime: Long = 0
    protected var startTime: Long = 0
    protected var maxRadius: Float = 0f
    protected var radius: Float = 0f
    protected var focusAlpha: Int = 0
    protected var focusX: Int = 0
    protected var focusY: Int = 0
    protected var view: View? = null

    override fun onDraw(canvas: Canvas) {
        if (view != null) {
            val i1 = IntArray(2)
            val i2 = IntArray(2)
            getLocationOnScreen(i1)
            view!!.getLocationOnScreen(i2)
            // The target's centre in this view's coordinates is the screen offset between the two
            // views plus half the target's size. This keeps the rings on the target even when it
            // is not a child of this view.
            val x = (i2[0]) - (i1[0]) + view!!.width / 2
            val y = i2[1] - i1[1] + view!!.height / 2

            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.color = color
            val thick = AndroidUtils.cmToPixels(this.context, 0.5f / 10)
            paint.strokeWidth = thick
            paint.alpha = focusAlpha
            canvas.drawArc(
                RectF(x - radius, y - radius, x + radius, y + radius),
                0f, 360.0f, false, paint
            )
            // Inner rings are spaced 2.5 stroke widths apart. They appear only once the outer
            // radius exceeds 3 or 6 stroke widths, so each inner ring's own radius stays above
            // half a stroke.
            if (radius > 3 * thick) // show inner rings
            {
                canvas.drawArc(
                    RectF(x - (radius - 2.5f * thick), y - (radius - 2.5f * thick), x + (radius - 2.5f * thick), y + (radius - 2.5f * thick)),
                    0f, 360.0f, false, paint
                )
            }
            if (radius > 6 * thick) // show inner rings
            {
                canvas.drawArc(
                    RectF(x - (radius - 5 * thick), y - (radius - 5 * thick), x + (radius - 5 * thick), y + (radius - 5 * thick)),
                    0f, 360.0f, false, paint
                )
            }
        }
    }

    @Synchronized
    fun startUpdatesIfNeeded() {
        // The synchronized check keeps a single thread alive. A focus call while one runs only
        // retargets it and keeps the earlier startTime, so duration still counts from the first
        // call.
        if (updateThread == null) {
            updateThread = UpdateThread()
            updateThread!!.start()
        }
    }

    protected inner class UpdateThread : Thread() {
        override fun run() {
            var doneness = false
            while (!doneness) {
                synchronized(this) {
                    doneness = !update()
                }
                if (!doneness) {
                    // The redraw is posted only when the context is an Activity; otherwise the
                    // thread still runs its ticks but nothing repaints.
                    if (context is Activity) {
                        (context as Activity).runOnUiThread { invalidate() }
                    }
                }
                try {
                    Thread.sleep(16)
                } catch (e: InterruptedException) {
                }

            }
            // Resetting startTime and invisibleTime to 0 lets the next update stamp a new start
            // time.
            synchronized(this) {
                updateThread = null
                view = null
                startTime = 0
                invisibleTime = 0
            }
        }
    }

    fun update(): Boolean {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }
        if (view != null && invisibleTime == 0L && !view!!.isShown)
            invisibleTime = System.currentTimeMillis()
        val elapsed = System.currentTimeMillis() - startTime
        // Each pulse lasts 2000 ms. At 500 ms the radius is a quarter of maxRadius and alpha is
        // 0.5² × 255 = 63. At 1000 ms the radius is half and alpha peaks at 255. At 1500 ms the
        // radius is three quarters and alpha is back to 63.
        val progressAmount = (elapsed % 2000).toFloat() / 2000
        radius = (maxRadius * progressAmount)
        var alphaAmount = 2 * progressAmount
        if (progressAmount > 0.5)
            alphaAmount = 2 * (1 - progressAmount)
        focusAlpha = (alphaAmount * 255 * alphaAmount).toInt()
        if (invisibleTime != 0L) {
            // Once the target is no longer shown, alpha is capped by the squared fade progress
            // over 500 ms. For example, 250 ms after hiding, fadeProg is 0.5 and caps alpha at 63.
            // Update reports false as soon as the capped alpha reaches 0.
            val fadeProg = 1.0f - Math.max(0.0f, (System.currentTimeMillis() - invisibleTime) / 500.0f)
            focusAlpha = Math.min(focusAlpha, (255 * fadeProg * fadeProg).toInt())
            return focusAlpha > 0
        }
        // For a visible target the animation continues until elapsed milliseconds exceed duration.
        return elapsed <= duration
    }

    fun focus(view: View, color: Int, maxRadius: Float, duration: Long) {
        this.view = view
        this.color = color
        this.duration = duration
        this.maxRadius = maxRadius
        invalidate()
        startUpdatesIfNeeded()
    }
}
