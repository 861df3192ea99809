/*
 * Defines a configurable shape effect built on a brightness-adjust filter over model.preFilter,
 * with brightness, contrast, saturation and hue controls in IN and OUT pairs plus a colour
 * control. Constructor flags decide which extra control groups appear and whether a circular
 * manipulator is attached. In every configuration the model references are linked and
 * ScaleAndPanShape gestures are bound to model_x, model_y and model_scale.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.paplib.filter.shapes.ShapesGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils
import com.bravotec.paplib.ui.util.CircularManipulator

class ColorShapeGL(
    model: Model,
    fragment: FragmentMain,
    name: String,
    mode: Shapes,
    showAngleParam: Boolean = true,
    showRegularityParam: Boolean = false,
    showThicknessParam: Boolean = false,
    showSeparationParam: Boolean = false,
    showSpikeParam: Boolean = false,
    showCountParam: Boolean = false,
    showCircleManipulator: Boolean = false,
    scale: Float = 1f,
    isPro: Boolean = false): DynamicEffectType(
    name,
    {
        /**
         * The mode's string form selects the shape, and scale comes from the constructor, while
         * the trailing numbers are fixed.
         */
        ShapesGL.createBrightnessAdjust(model.preFilter, mode.toString(), scale,
            0f, 0f, 40f, 0f)
    },
    Utils.COLOR1A, Utils.BRIGHTNESS_IN, Utils.BRIGHTNESS_OUT,
    Utils.CONTRAST_IN, Utils.CONTRAST_OUT, Utils.SATURATION_IN, Utils.SATURATION_OUT,
    Utils.HUE_SHIFT_IN, Utils.HUE_SHIFT_OUT, "moveAndScaleShape") {

    init {
        // Each flag adds its groups on its own, so any combination is allowed; with all defaults
        // only the angle group is added.
        if (showAngleParam) {
            addFunctionalViewGroup(Utils.MODEL_ANGLE_NAMED_ANGLE)
        }
        if (showRegularityParam) {
            addFunctionalViewGroup(Utils.REGULARITY)
            addFunctionalViewGroup(Utils.RANDOMSEED)
        }
        if (showThicknessParam) {
            addFunctionalViewGroup(Utils.THICKNESS)
        }
        if (showSeparationParam) {
            addFunctionalViewGroup(Utils.SEPARATION)
        }
        if (showSpikeParam) {
            addFunctionalViewGroup(Utils.SPIKE_COUNT)
        }
        if (showCountParam) {
            addFunctionalViewGroup(Utils.COUNT_1_1000)
        }

        // The manipulator exists only with this flag: it starts on apply and stops on cancel, and
        // HEIGHT2 becomes the picture referential only in this case.
        if (showCircleManipulator) {
            // Interactive interface to adjust position/scale
            val manipulator = CircularManipulator(
                fragment.objectLayerView2, this, "this", "model_x", "model_y", "model_scale")
            applyAction { manipulator.start() }
            cancelAction { manipulator.stop() }

            setPictureReferential(PictureReferential.HEIGHT2)
        }

        // References are linked for every parameter name, whether or not its control group was
        // added above.
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "brightness", "this")
        applySetRefAction(model, "contrast", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "hue", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "separation", "this")

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), false)

        addChecked("moveAndScaleShape")

        if (isPro) {
            setPro()
        }
    }
}
