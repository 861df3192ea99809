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
class SelectorsUtilsAddSelectorTask(val key: String, val fragment: FragmentMain, val toolbar: Toolbar, val callback: TypedThunk1<View>, val size: Float, val min: Float, val max: Float, val messageType: String, val name: String, val filter: Filter, val argName: String, val option: Int, val flag: Boolean, val secondOption: Int, val secondFlag: Boolean) : Runnable {
    override fun run() {
        Selectors.Utils.makeFloatSelector(this.key, this.fragment, this.toolbar, this.callback, this.size, this.min, this.max, this.messageType, this.name, this.filter, this.argName, this.option, this.flag, false, this.secondOption, this.secondFlag)
    }
}
