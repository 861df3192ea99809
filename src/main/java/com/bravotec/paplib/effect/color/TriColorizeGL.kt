/*
 * Defines a three-colour colorize effect in which each colour has its own position and scale,
 * x1/y1/scale1 through x3/y3/scale3, and each is edited by a separate circular manipulator. Apply
 * starts the three manipulators and hooks each colour button, so that toggling a button binds the
 * ScaleAndPanShape gesture to that colour's keys. Cancel stops the manipulators and passes null to
 * clear the hooks. Before any toggle, the gestures drive colour 1.
 */
package com.bravotec.paplib.effect.color

import android.graphics.Color
import com.bravotec.gui.ToggleAction
import com.bravotec.gui.ToolbarToggleColorButton
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils
import com.bravotec.paplib.ui.util.CircularManipulator

class TriColorizeGL(
        model: Model,
        fragment: FragmentMain) :
    DynamicEffectType(
        "Tri-colorize",
        {
            /**
             * Red, green and blue are passed as the three starting colours, and the remaining
             * numbers are fixed filter values.
             */
            com.bravotec.paplib.filter.color.TriColorizeGL.create(
                model.preFilter,
                Color.RED, Color.GREEN, Color.BLUE,
                75f, 50f,
                0.3f, -0.3f, 1f, -0.3f, -0.3f, 1f,
                0f, 0.5f, 1f)
        },
        Utils.INTENSITY, Utils.SATURATION,
        Utils.COLOR1A, Utils.COLOR2A, Utils.COLOR3A, "moveAndScaleShape") {
    init {
        val manip1 = CircularManipulator(
            fragment.objectLayerView2, this, "this", "x1", "y1", "scale1")
        val manip2 = CircularManipulator(
            fragment.objectLayerView2, this, "this", "x2", "y2", "scale2")
        val manip3 = CircularManipulator(
            fragment.objectLayerView2, this, "this", "x3", "y3", "scale3")
        applyAction {
            manip1.start()
            manip2.start()
            manip3.start()
            // Toggling a colour button binds the gesture to that colour's x, y and scale keys; the
            // toggle's two arguments are ignored.
            setToggleActionOnColorButton(fragment, Utils.COLOR1A, ToggleAction { _, _ ->
                add2xTranslationAndScaling(
                    FragmentMain.DelegationMode.ScaleAndPanShape, "x1", "y1", "scale1", false, false)
            })
            setToggleActionOnColorButton(fragment, Utils.COLOR2A, ToggleAction { _, _ ->
                add2xTranslationAndScaling(
                    FragmentMain.DelegationMode.ScaleAndPanShape, "x2", "y2", "scale2", false, false)
            })
            setToggleActionOnColorButton(fragment, Utils.COLOR3A, ToggleAction { _, _ ->
                add2xTranslationAndScaling(
                    FragmentMain.DelegationMode.ScaleAndPanShape, "x3", "y3", "scale3", false, false)
            })
        }
        cancelAction {
            manip1.stop()
            manip2.stop()
            manip3.stop()
            setToggleActionOnColorButton(fragment, Utils.COLOR1A, null)
            setToggleActionOnColorButton(fragment, Utils.COLOR2A, null)
            setToggleActionOnColorButton(fragment, Utils.COLOR3A, null)
        }
        setPictureReferential(PictureReferential.HEIGHT2)

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "color", "this")

        // The initial binding matches colour 1, the same call that the COLOR1A hook makes.
        add2xTranslationAndScaling(
            FragmentMain.DelegationMode.ScaleAndPanShape, "x1", "y1", "scale1", false, false)

        addChecked("moveAndScaleShape")
    }

    // Returns without effect when no view group is registered under name or when the group has no
    // activation button. The button must be a ToolbarToggleColorButton, or the cast throws. The
    // action is stored under the key delegate_change, and cancelAction passes null through this
    // method.
    fun setToggleActionOnColorButton(fragment: FragmentMain, name: String, action: ToggleAction?) {
        val views = fragment.functionalViewGroups[name] ?: return
        val activationView = views.activationButton ?: return
        (activationView as ToolbarToggleColorButton).setExtraToggleAction("delegate_change", action)
    }
}
