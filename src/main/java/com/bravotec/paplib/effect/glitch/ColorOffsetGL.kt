/*
 * Defines the "Color Offset" effect with two color controls, each owning an x, y and scale triple.
 * Toggling a color's toolbar button re-points the ScaleAndPanShape gestures at that color's
 * triple. Color 1 is bound at construction, and cancelAction detaches both toggle handlers.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.gui.ToggleAction
import com.bravotec.gui.ToolbarToggleColorButton
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class ColorOffsetGL(model: Model, fragment: FragmentMain) : DynamicEffectType(
        "Color Offset",
        { createFilter(model) },
        *arrayOf(Parameters.VIGNETTING, Parameters.BLUR,
        Parameters.COLOR1A, Parameters.COLOR2A, "moveAndScaleShape")) {
    init {
        // Both handlers ignore their view and checked arguments, so any toggle, whether on or off,
        // re-binds the gestures to that color.
        applyAction {
            setToggleActionOnColorButton(fragment, Parameters.COLOR1A,
                    { view, checked ->
                        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape,
                                "x1", "y1",
                                "scale1", false, false)
                    })
            setToggleActionOnColorButton(fragment, Parameters.COLOR2A,
                    { view, checked ->
                        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape,
                                "x2", "y2",
                                "scale2", false, false)
                    })
        }
        cancelAction {
            setToggleActionOnColorButton(fragment, Parameters.COLOR1A, null)
            setToggleActionOnColorButton(fragment, Parameters.COLOR2A, null)
        }
        // Color 1 is bound up front, so the shape gestures have a target before either button is
        // toggled.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape,
                "x1", "y1",
                "scale1", false, false)
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "blur", "this")
        applySetRefAction(model, "vignetting", "this")
        applySetRefAction(model, "color", "this")
        addChecked("moveAndScaleShape")
    }

    // Does nothing when no view group exists for the name or the group has no activation button.
    // If the button is not a ToolbarToggleColorButton, the cast throws ClassCastException.
    // cancelAction calls this with null under the same "delegate_change" key.
    fun setToggleActionOnColorButton(fragment : FragmentMain, name : String, action : ToggleAction?) {
        fragment.functionalViewGroups[name]?.let{
            group->
            group.activationButton?.let{
                (it as ToolbarToggleColorButton).setExtraToggleAction("delegate_change", action)
            }
        }
    }
}

private fun createFilter(model: Model): Filter {
    // These ARGB literals exceed Int.MAX_VALUE, so Kotlin types them as Long, and toInt keeps
    // their bit pattern.
    return com.bravotec.paplib.filter.color.ColorOffsetGL.create(
            model.preFilter, 0f, 0xFF00FFFF.toInt(), 0xFFFF00FF.toInt(),
            -0.015f, +0.010f, 1f, +0.010f, -0.010f, 1f)
}
