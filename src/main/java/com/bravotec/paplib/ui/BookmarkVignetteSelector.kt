/*
 * Offers a list of filters to plug into one argument of a filter: the entries from extraFilters
 * come first, then the saved bookmarks. Each entry is drawn as a vignette by rendering its filter
 * into a preview bitmap, which is centre-cropped into the cell. Choosing an entry passes the
 * bookmark's saved result, or the named filter's filter, to setArgAsync. Entries of any other type
 * are ignored both when drawing and when choosing.
 */
package com.bravotec.paplib.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.bravotec.paplib.filter.Bookmarks
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.NamedFilter
import com.bravotec.paplib.filter.ScaledBitmap
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.Parameters
import com.bravotec.paplib.ui.util.SelectorBuilder
import com.bravotec.util.TypedFunction0
import java.util.ArrayList

class BookmarkVignetteSelector(
    private val fragment: FragmentMain,
    private val filter: Filter,
    private val argName: String,
    private val extraFilters: TypedFunction0<ArrayList<NamedFilter>>
) : SelectorBuilder.DynamicVignetteSelector {

    internal var paint = Paint()

    override fun draw(o: Any, canvas: Canvas, tx: Float, ty: Float, width: Float, height: Float) {
        // Bookmarks with no state or result, and objects of other types, draw nothing.
        val result = when (o) {
            is Bookmarks.Bookmark -> o.state?.result
            is NamedFilter -> o.filter
            else -> null
        } ?: return

        // The preview arrives through a callback that may run later, so this monitor and the done
        // flag let the drawing thread wait until the callback has run.
        val waiter = Object()
        val bitmaps = arrayOfNulls<Bitmap>(1)
        var done = false
        // Only a Bitmap or a ScaledBitmap fills the slot; any other result leaves it null, but
        // done is still set, so the wait ends and nothing is drawn.
        fragment.activity.computePreviewBitmap(result, width.toInt(), height.toInt()) { filter ->
            when (filter) {
                is Bitmap -> bitmaps[0] = filter
                is ScaledBitmap -> bitmaps[0] = filter.bitmap
                else -> {
                }
            }
            synchronized(waiter) {
                done = true
                waiter.notify()
            }
            null
        }

        // Block until the preview callback has delivered a bitmap.
        if (bitmaps[0] == null) {
            // The done flag is read under the monitor, so a notification sent before wait() is
            // not missed.
            synchronized(waiter) {
                try {
                    // If the wait is interrupted, it is abandoned, and the cell is drawn only if a
                    // bitmap has already arrived.
                    while (!done) waiter.wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
        bitmaps[0]?.let { bmap ->
            val bw = bmap.width
            val bh = bmap.height
            val sw = width / (bw.toFloat())
            val sh = height / (bh.toFloat())
            // The larger scale fills the cell and crops the overflow: a 200×100 bitmap in a 50×50
            // cell gives max(0.25, 0.5) = 0.5, so the image is 100×50, centred, with 25 pixels
            // clipped on each side.
            val scale = Math.max(sw, sh)

            val halfWidth = scale * bw.toFloat() / 2f
            val halfHeight = scale * bh.toFloat() / 2f

            val centreX = tx + width / 2f
            val centreY = ty + height / 2f

            canvas.save()
            // The clip keeps the overflowing parts of the scaled bitmap out of neighbouring cells,
            // and save/restore undoes it afterwards.
            canvas.clipRect(tx, ty, tx + width, ty + height)

            canvas.drawBitmap(
                bmap, Rect(0, 0, bw, bh), RectF(
                    centreX - halfWidth,
                    centreY - halfHeight,
                    centreX + halfWidth,
                    centreY + halfHeight
                ), paint
            )
            canvas.restore()
        }
    }

    override fun getName(o: Any): String = o.toString()

    override fun requiresPro(o: Any): Boolean = o is NamedFilter && o.requiresPro

    override fun modifyModel(model: Model, o: Any, priority: Int) {
        val result = when (o) {
            is Bookmarks.Bookmark -> o.state?.result
            is NamedFilter -> o.filter
            else -> null
        } ?: return
        // Priority 0 maps to SELECTOR_PRIORITY_0, and anything else maps to SELECTOR_PRIORITY_1.
        filter.setArgAsync(argName, result, if (priority == 0) FragmentMain.SELECTOR_PRIORITY_0 else FragmentMain.SELECTOR_PRIORITY_1)
    }

    /**
     * Must agree with get: one index per extra filter, then one per bookmark; extraFilters is
     * evaluated again on each call.
     */
    override fun getValueCount(): Int = fragment.model.filterBookmarks.bookmarkCount + extraFilters.eval().size

    // Extra filters come first, followed by the bookmarks in reverse order.
    override fun get(i: Int): Any {
        // Example: with 2 extra filters and 3 bookmarks, i = 2 gives bookmark order 2 and i = 4
        // gives order 0.
        val list = extraFilters.eval()
        return if (i < list.size)
            list[i]
        else
            fragment.model.filterBookmarks.getBookmarkByOrder(fragment.model.filterBookmarks.bookmarkCount - 1 - (i - list.size))
    }

    override fun getMessageType(): String = "ALL"

    override fun modifyParameters(parameters: Parameters, o: Any) {}
}
