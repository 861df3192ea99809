/*
 * Lets the user pick one colour from the given set and sets the chosen item, as a constant, on one
 * named argument of a filter; the parameters hook does nothing.
 */
package com.bravotec.paplib.ui

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.Parameters
import com.bravotec.paplib.ui.util.SelectorBuilder
import java.util.ArrayList

class ColorSelector(private val filter: Filter, private val argName: String, colorSet: ArrayList<Int>) :
    SelectorBuilder.SimpleColorSelector(colorSet) {

    /**
     * Priority 0 maps to SELECTOR_PRIORITY_0, and anything else maps to SELECTOR_PRIORITY_1.
     */
    override fun modifyModel(model: Model, o: Any, priority: Int) {
        filter.setArgAsync(
            argName,
            Constant(o),
            if (priority == 0) FragmentMain.SELECTOR_PRIORITY_0 else FragmentMain.SELECTOR_PRIORITY_1
        )
    }

    override fun modifyParameters(parameters: Parameters, o: Any) {}
}
