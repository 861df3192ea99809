package com.bravotec.paplib.ui

import android.view.View
import com.bravotec.gui.Toolbar
import com.bravotec.paplib.filter.Filter
import com.bravotec.util.TypedThunk1

/**
 * Deferred call to Selectors.Utils.makeFloatSelector, as in the second declareFloatSelector. The parameter order differs from
 * SelectorsUtilsAddSelectorTask: there is also a logMode, which comes before intModeMultiple.
 */
class SelectorsUtilsAddSelectorWithOptionTask(
    val selectorName: String,
    val fragment: FragmentMain,
    val toolbar: Toolbar,
    val placer: TypedThunk1<View>,
    val size: Float,
    val min: Float,
    val max: Float,
    val name: String,
    val shortName: String,
    val filter: Filter,
    val argName: String,
    val resId: Int,
    val intMode: Boolean,
    val logMode: Boolean,
    val intModeMultiple: Int,
    val proMode: Boolean
) : Runnable {

    /**
     * Arguments are forwarded in constructor order, so reordering constructor parameters changes
     * the meaning of the call.
     */
    override fun run() {
        Selectors.Utils.makeFloatSelector(
            selectorName,
            fragment,
            toolbar,
            placer,
            size,
            min,
            max,
            name,
            shortName,
            filter,
            argName,
            resId,
            intMode,
            logMode,
            intModeMultiple,
            proMode
        )
    }
}
