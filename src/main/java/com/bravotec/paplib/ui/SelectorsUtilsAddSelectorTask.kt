package com.bravotec.paplib.ui

import android.view.View
import com.bravotec.gui.Toolbar
import com.bravotec.paplib.filter.Filter
import com.bravotec.util.TypedThunk1

/**
 * Captures every argument of Selectors.Utils.makeFloatSelector (logMode off, as in the first
 * declareFloatSelector) so the call can be posted and run later,
 * for example on another thread or after layout.
 */
class SelectorsUtilsAddSelectorTask(val selectorName: String, val fragment: FragmentMain, val toolbar: Toolbar, val placer: TypedThunk1<View>, val size: Float, val min: Float, val max: Float, val name: String, val shortName: String, val filter: Filter, val argName: String, val resId: Int, val intMode: Boolean, val intModeMultiple: Int, val proMode: Boolean) : Runnable {
    override fun run() {
        Selectors.Utils.makeFloatSelector(this.selectorName, this.fragment, this.toolbar, this.placer, this.size, this.min, this.max, this.name, this.shortName, this.filter, this.argName, this.resId, this.intMode, false, this.intModeMultiple, this.proMode)
    }
}
