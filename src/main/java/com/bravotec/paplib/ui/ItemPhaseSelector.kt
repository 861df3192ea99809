/*
 * Lets the user pick from a fixed set of items and sets the chosen value on one named filter
 * argument as a typed constant. A value wrapped in ValueForSelector first has onModify called with
 * the fragment and is then unwrapped; typer, if given, supplies the constant's type.
 */
package com.bravotec.paplib.ui

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.type.Type
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.Parameters
import com.bravotec.paplib.ui.util.SelectorBuilder
import com.bravotec.paplib.ui.util.ValueForSelector
import com.bravotec.util.TypedFunction1
import java.util.ArrayList

class ItemPhaseSelector(
    private val fragment: FragmentMain,
    private val filter: Filter,
    private val argName: String,
    private val typer: TypedFunction1<Any, Type>?,
    itemSet: ArrayList<SelectorBuilder.Item>
) : SelectorBuilder.SimpleVignetteSelector(itemSet) {

    override fun modifyModel(model: Model, o: Any?, priority: Int) {
        var value = o
        // A null choice is ignored and leaves the argument as it was.
        if (value != null) {
            if (value is ValueForSelector<*>) {
                (value as ValueForSelector<*>).onModify(fragment)
                value = (value as ValueForSelector<*>).value
            }
            // Without a typer, the constant is built with a null type.
            filter.setArgAsync(
                argName,
                Constant(value, typer?.eval(value)),
                if (priority == 0) FragmentMain.SELECTOR_PRIORITY_0 else FragmentMain.SELECTOR_PRIORITY_1
            )
        }
    }

    override fun modifyParameters(parameters: Parameters, o: Any) {}
}
