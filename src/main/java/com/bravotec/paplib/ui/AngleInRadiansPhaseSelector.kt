/*
 * Works like the degree selector, except that the picked value is treated as radians: the filter
 * argument still gets the raw value, and only the label converts it.
 */
package com.bravotec.paplib.ui

import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.Parameters
import com.bravotec.paplib.ui.util.SelectorBuilder

class AngleInRadiansPhaseSelector(
    private val filter: Filter,
    private val argName: String,
    minAngle: Float,
    maxAngle: Float,
    name: String
) : SelectorBuilder.FloatSelector(1000.0f, minAngle, maxAngle, "ALL", name) {

    /**
     * Converts only for display, as value × 180 / π, so 1.5708 shows as about 90°; the value sent
     * to the filter stays in radians.
     */
    override fun getValueText(value: Float): String = FluidSelector.format.format(value * 180 / Math.PI) + "\u00B0"

    override fun modifyModel(model: Model, x: Float, priority: Int) {
        filter.setArgAsync(
            argName,
            Constant(x),
            if (priority == 0) FragmentMain.SELECTOR_PRIORITY_0 else FragmentMain.SELECTOR_PRIORITY_1
        )
    }

    override fun modifyParameters(parameters: Parameters, x: Float) {}
}
