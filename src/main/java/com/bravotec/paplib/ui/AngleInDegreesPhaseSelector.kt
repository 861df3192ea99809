/*
 * Lets the user pick an angle between the given bounds and sets it, unchanged, as a constant on
 * one named argument of a filter; the label appends a degree sign to the formatted value.
 */
package com.bravotec.paplib.ui

import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.Parameters
import com.bravotec.paplib.ui.util.SelectorBuilder

class AngleInDegreesPhaseSelector(
    private val filter: Filter,
    private val argName: String,
    minAngle: Float,
    maxAngle: Float,
    name: String
) : SelectorBuilder.FloatSelector(1000.0f, minAngle, maxAngle, "ALL", name) {

    override fun getValueText(value: Float): String = FluidSelector.format.format(value) + "\u00B0"

    override fun modifyModel(model: Model, x: Float, priority: Int) {
        // Priority 0 picks SELECTOR_PRIORITY_0, and any other value picks SELECTOR_PRIORITY_1.
        filter.setArgAsync(
            argName,
            Constant(x),
            if (priority == 0) FragmentMain.SELECTOR_PRIORITY_0 else FragmentMain.SELECTOR_PRIORITY_1
        )
    }

    override fun modifyParameters(parameters: Parameters, x: Float) {}
}
