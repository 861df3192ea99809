/*
 * The size and bounds are handed to the base FloatSelector with message type ALL. Each picked
 * value is set unchanged as a constant on one named filter argument, and parameters are left
 * alone.
 */
package com.bravotec.paplib.ui

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.Parameters
import com.bravotec.paplib.ui.util.SelectorBuilder

class FloatPhaseSelector(
    private val filter: Filter,
    private val argName: String,
    size: Float,
    min: Float,
    max: Float,
    name: String
) : SelectorBuilder.FloatSelector(size, min, max, "ALL", name) {

    /**
     * Priority 0 picks SELECTOR_PRIORITY_0, and any other value picks SELECTOR_PRIORITY_1.
     */
    override fun modifyModel(model: Model, x: Float, priority: Int) {
        filter.setArgAsync(
            argName,
            Constant(x),
            if (priority == 0) FragmentMain.SELECTOR_PRIORITY_0 else FragmentMain.SELECTOR_PRIORITY_1
        )
    }

    override fun modifyParameters(parameters: Parameters, x: Float) {}
}
