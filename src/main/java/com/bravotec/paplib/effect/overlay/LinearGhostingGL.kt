/*
 * Registers the plain Ghosting effect. It uses the same colored ghosting filter as
 * LinearGhostingColoredGL, but passes 100f instead of 30f as the sixth argument to create and
 * offers no colour or tolerance sliders. The init block keeps the same order: the manipulator
 * comes first because the apply and cancel lambdas capture it, then four model links, then shape
 * pan and pinch on the manipulator's keys.
 */
package com.bravotec.paplib.effect.overlay

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

/**
 * Ghost copies of the whole picture trailing along a line: the colored ghosting filter at full
 * tolerance, so every colour ghosts; the manipulator needs fragment.objectLayerView2.
 */
class LinearGhostingGL(model: Model, fragment: FragmentMain) : DynamicEffectType(
    "Ghosting",
    {com.bravotec.paplib.filter.glitch.LinearGhostingColoredGL.create(model.preFilter, 5.0f, 100.0f, 50.0f, Color.RED, 100f, 0f, 0.5f, 1f)},
        Parameters.DAMPENING,
        Parameters.COUNT_1_100,
        Parameters.MODEL_ANGLE_NAMED_ANGLE,
        "moveAndScaleShape"
) {

    init {
        // As in LinearGhostingDarkGL: the handle starts on apply and stops on cancel.
        val manipulator = CircularManipulator(fragment.objectLayerView2, this, "this", "model_x", "model_y", "model_scale")
        applyAction { -> manipulator.start() }
        cancelAction { -> manipulator.stop() }

        setPictureReferential(PictureReferential.HEIGHT2)

        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "intensity", "this")
        // No color or tolerance link follows, which keeps the links in step with the shorter
        // constructor list.
        applySetRefAction(model, "count", "this")

        add2xTranslationAndScaling(DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)

        addChecked("moveAndScaleShape")

        setPro()
    }

}
