/*
 * Defines a shape vignette effect whose filter adjusts contrast, saturation, hue or brightness,
 * built from model.preFilter and the mode string. Flags pick the filter kind and the IN/OUT
 * control groups, can add an angle control and a circular manipulator, and can set pro status;
 * hardness is always shown. In every configuration the model references are linked and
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

class VignetteShapeGL(
    model: Model,
    fragment: FragmentMain,
    name: String,
    mode: Shapes,
    showCircleManipulator: Boolean = false,
    showBrightness: Boolean = false,
    showContrast: Boolean = false,
    showSaturation: Boolean = false,
    showHue: Boolean = false,
    showAngle: Boolean = false,
    isPro: Boolean = false) :
    DynamicEffectType(
        name,
        {
            /**
             * The first true flag, in the order contrast, saturation, hue, selects the filter, and
             * brightness is the fallback. For example, showSaturation and showContrast both true
             * give the contrast filter, and showBrightness never changes the choice.
             */
            if (showContrast) {
                ShapesGL.createContrastAdjust(model.preFilter, mode.toString(), 0.7f,
                    0f, 0f, 5f, -70f)
            }
            else if (showSaturation) {
                ShapesGL.createSaturationAdjust(model.preFilter, mode.toString(), 0.7f,
                    0f, 0f, 5f, -15f)
            }
            else if (showHue) {
                ShapesGL.createHueAdjust(model.preFilter, mode.toString(), 0.7f,
                    0f, 0f, 0f, 50f)
            }
            else {
                ShapesGL.createBrightnessAdjust(model.preFilter, mode.toString(), 0.7f,
                    0f, 0f, 0f, -50f)
            }
        },
    Utils.HARDNESS, "moveAndScaleShape") {

    init {
        // Each group follows its own flag, whatever filter was chosen above.
        if (showBrightness) {
            addFunctionalViewGroup(Utils.BRIGHTNESS_IN)
            addFunctionalViewGroup(Utils.BRIGHTNESS_OUT)
        }
        if (showContrast) {
            addFunctionalViewGroup(Utils.CONTRAST_IN)
            addFunctionalViewGroup(Utils.CONTRAST_OUT)
        }
        if (showSaturation) {
            addFunctionalViewGroup(Utils.SATURATION_IN)
            addFunctionalViewGroup(Utils.SATURATION_OUT)
        }
        if (showHue) {
            addFunctionalViewGroup(Utils.HUE_SHIFT_IN)
            addFunctionalViewGroup(Utils.HUE_SHIFT_OUT)
        }
        if (showAngle){
            addFunctionalViewGroup(Utils.MODEL_ANGLE_NAMED_ANGLE)
        }

        // The manipulator starts on apply and stops on cancel, and HEIGHT2 is set as the picture
        // referential only when it is shown.
        if (showCircleManipulator) {
            // Interactive interface to adjust position/scale
            val manipulator = CircularManipulator(
                fragment.objectLayerView2, this, "this", "model_x", "model_y", "model_scale")
            applyAction { manipulator.start() }
            cancelAction { manipulator.stop() }

            setPictureReferential(PictureReferential.HEIGHT2)
        }

        // All references are linked in every configuration, including those with no visible
        // control.
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "source", "this")

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "brightness", "this")
        applySetRefAction(model, "contrast", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "hue", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "hardness", "this")

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), false)

        addChecked("moveAndScaleShape")

        // Pro status is set last, after all controls and references are registered.
        if (isPro) {
            setPro()
        }
    }
}
