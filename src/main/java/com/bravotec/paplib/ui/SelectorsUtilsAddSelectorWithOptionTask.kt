package com.bravotec.paplib.ui

import android.view.View
import com.bravotec.gui.Toolbar
import com.bravotec.paplib.filter.Filter
import com.bravotec.util.TypedThunk1

/**
 * Deferred call to Selectors.Utils.makeFloatSelector, as in the second declareFloatSelector. The parameter order differs from
 * SelectorsUtilsAddSelectorTask: secondFlag comes before secondOption, and there is a thirdFlag.
 */
class SelectorsUtilsAddSelectorWithOptionTask(
    val key: String,
    val fragment: FragmentMain,
    val toolbar: Toolbar,
    val callback: TypedThunk1<View>,
    val size: Float,
    val min: Float,
    val max: Float,
    val messageType: String,
    val name: String,
    val filter: Filter,
    val argName: String,
    val option: Int,
    val flag: Boolean,
    val secondFlag: Boolean,
    val secondOption: Int,
    val thirdFlag: Boolean
) : Runnable {

    /**
     * Arguments are forwarded in constructor order, so reordering constructor parameters changes
     * the meaning of the call.
     */
    override fun run() {
        Selectors.Utils.makeFloatSelector(
            key,
            fragment,
            toolbar,
            callback,
            size,
            min,
            max,
            messageType,
            name,
            filter,
            argName,
            option,
            flag,
            secondFlag,
            secondOption,
            thirdFlag
        )
    }
}
