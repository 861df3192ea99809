/*
 * Builds the controls that edit one named argument of a Filter. Each make* function creates a
 * selector view, a toolbar toggle button that reveals it, and the listeners that keep selector,
 * button and filter argument in step. It then registers the views with the fragment's viewManager
 * under keys derived from the selector name, and records them as a FunctionalViewGroup. Each
 * declare* function instead stores a Runnable in fragment.declaredViewGroups, so nothing is built
 * until that Runnable runs. All shared state lives on the fragment: viewManager,
 * filterParameterButtons2, declaredViewGroups and its functional view groups.
 */
package com.bravotec.paplib.ui

import android.view.View

import com.bravotec.gui.AndroidUtils
import com.bravotec.gui.FluidSelector
import com.bravotec.gui.HueSelector
import com.bravotec.gui.MultiModeColorSelector
import com.bravotec.gui.SelectableColor
import com.bravotec.gui.Toolbar
import com.bravotec.gui.ToolbarToggleButton
import com.bravotec.gui.ViewManager
import com.bravotec.paplib.filter.Bookmarks
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.NamedFilter
import com.bravotec.paplib.filter.type.Type
import com.bravotec.paplib.model.Message
import com.bravotec.paplib.ui.util.FunctionalViewGroup
import com.bravotec.paplib.ui.util.SelectorBuilder
import com.bravotec.util.HSLColor
import com.bravotec.util.Pair
import com.bravotec.util.TypedFunction0
import com.bravotec.util.TypedFunction1
import com.bravotec.util.TypedThunk1

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Observer

/**
 * Holds no instance state; every member sits in the companion object, so callers use
 * Selectors.makeXxx or Selectors.declareXxx without an instance.
 */
class Selectors {
    /**
     * Groups the factory functions and the two key builders that give each view its viewManager
     * key.
     */
    companion object Utils {
        /**
         * Key under which a selector's toggle button is registered, e.g. "Hue" gives
         * "ASHueButton"; the suffix keeps it apart from the selector key for the same name.
         */
        fun getButtonName(selectorName: String): String {
            return "AS" + selectorName + "Button"
        }

        /**
         * Key under which the selector view itself is registered, e.g. "Hue" gives
         * "ASHueSelector", so a button and its selector never collide in viewManager.
         */
        fun getSelectorName(selectorName: String): String {
            return "AS" + selectorName + "Selector"
        }

        /**
         * Called when making new selectors.
         *
         * @param selectorName Internal name by which this selector is known. Used as a key for its
         *                     views and must be unique to this selector.
         * @param fragment The main tool's fragment.
         * @param toolbar Toolbar object to add the selector's button to.
         * @param placer Callback that is passed the selector and allows it to be placed in the UI.
         * @param size The size of this selector.
         * @param min The minimum value available from the selector.
         * @param max The maximum value available from the selector.
         * @param name The English name of this value on the Filter being controlled.
         * @param shortName *Optional.* The short English name of this value on the filter being
         *                  controlled, if applicable.
         * @param filter The filter to which this selector will output values and with which its
         *               values will be synced.
         * @param argName Parameter name within the filter to bind to.
         * @param resId Drawable resource ID to be placed on the button.
         * @param intMode *Optional.* Whether the selector will snap to integers.
         * @param logMode Whether to change to logarithmic mode.
         * @param intModeMultiple *Optional.* Multiple snap target for integer mode.
         * @param proMode *Optional.* Whether the selector is restricted to Pro users.
         * @return the pair (button, selector).
         */
        fun makeFloatSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                size: Float,
                min: Float,
                max: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                intMode: Boolean = false,
                logMode: Boolean,
                intModeMultiple: Int = 1,
                proMode: Boolean = false): Pair<ToolbarToggleButton, FluidSelector> {
            // Wraps the filter argument in a FloatPhaseSelector and builds it hidden, so the view
            // starts invisible until its toggle button shows it.
            val selector = SelectorBuilder.newFloatBuilder(FloatPhaseSelector(filter, argName, size, min, max, name)).create(fragment.papActivity).hide().build()
            // The plus/minus buttons step by 1 in the selector's own units, whatever the min..max
            // range is.
            selector.addPlusMinusFloatButtons(1f)

            // For selectors that move in positive and negative terms, reset to
            // zero on tap.
            if (min < 0f && max > 0f) {
                // The test is strict: a range of -5..5 resets to 0 on tap, while 0..5 or -5..0
                // gets no reset because 0 is an end point, not an interior value.
                selector.setResetOnTap(0f)
            }

            // The cast requires the built model to be a FluidSelector.ScaleModel; any other model
            // type throws ClassCastException here, and again below in the int-mode branch.
            if (logMode) {
                (selector.model as FluidSelector.ScaleModel).logModeExponent = 1f
            }

            // intModeMultiple is applied only in int mode; with intMode false a passed multiple is
            // ignored.
            if (intMode) {
                (selector.model as FluidSelector.ScaleModel).intModeMultiple = intModeMultiple
            }
            // The placer receives the selector before the button exists, so it decides where the
            // view sits in the layout, independent of the toolbar.
            placer.eval(selector)

            // The toggle button is tied to this selector and shows the drawable resId.
            val button = toolbar.newToggleSelector(resId, selector)
            // The short name wins when given: shortName "Amt" gives label "AMT", null shortName
            // with name "Amount" gives "AMOUNT"; Kotlin's uppercase() ignores the device locale.
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            // The button starts hidden; showing it is left to whoever later drives the view by its
            // registered key.
            button.visibility = View.GONE

            // Whenever the filter's argument is updated, this selector will be kept in sync.
            FragmentMain.subscribeSelectorToFilter(filter, argName, selector)
            // Unlike the other make* functions, this one always sets the flag: a full-version user
            // gets false explicitly, and a user without full gets proMode.
            button.setShowProRestriction(!fragment.model.settings.hasFull() && proMode)

            // Every filter selector button in this file joins the same "parameter buttons"
            // checked-exclusives group and the fragment's filterParameterButtons2 list.
            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            // Every filter selector view in this file joins the "selectors" visibility-exclusives
            // group.
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            // The group is stored under the bare selectorName, while the two views carry the
            // "AS...Button" and "AS...Selector" keys.
            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /*
        Declares a FluidSelector that is not added until invoked.
         */

        fun declareFloatSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                size: Float,
                min: Float,
                max: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                intMode: Boolean = false,
                intModeMultiple: Int = 1,
                proMode: Boolean = false) {
            // Captures every argument and forces logMode to false; makeFloatSelector is not called
            // until the Runnable runs, and running it twice would build and register a second
            // button and selector.
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeFloatSelector(
                            selectorName, fragment, toolbar, placer, size, min, max, name, shortName,
                            filter, argName, resId, intMode, false, intModeMultiple, proMode
                    ) }
        }

        /**
         * Same deferral as the overload above, but it also forwards a caller-chosen logMode
         * instead of fixing it at false.
         */
        fun declareFloatSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                size: Float,
                min: Float,
                max: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                intMode: Boolean = false,
                logMode: Boolean = false,
                intModeMultiple: Int = 1,
                proMode: Boolean = false) {
            // The Runnable passes all arguments unchanged, so the deferred selector matches a
            // direct makeFloatSelector call with the same values.
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeFloatSelector(
                            selectorName, fragment, toolbar, placer, size, min, max, name, shortName,
                            filter, argName, resId, intMode, logMode, intModeMultiple, proMode
                    ) }
        }

        /**
         * Same build, sync and registration sequence as makeFloatSelector, but for an angle in
         * degrees. It has no reset-on-tap, log mode or int mode, and it only sets the pro
         * restriction for users without the full version.
         */
        fun makeAngleInDegreesSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                minAngle: Float,
                maxAngle: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false): Pair<ToolbarToggleButton, FluidSelector> {
            // The degrees wrapper takes only a min and max angle; no size argument is passed,
            // unlike the float variant.
            val selector = SelectorBuilder.newFloatBuilder(AngleInDegreesPhaseSelector(filter, argName, minAngle, maxAngle, name)).create(fragment.papActivity).hide().build()
            // One tap of plus or minus moves the angle by 1 degree.
            selector.addPlusMinusFloatButtons(1f)

            placer.eval(selector)

            val button = toolbar.newToggleSelector(resId, selector)
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            button.visibility = View.GONE

            // Whenever the filter's argument is updated, this selector will be kept in sync.
            FragmentMain.subscribeSelectorToFilter(filter, argName, selector)
            // For full-version users setShowProRestriction is never called, so the button keeps
            // whatever restriction state it had from creation.
            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeAngleInDegreesSelector by storing a Runnable under selectorName; nothing is
         * created until it runs.
         */
        fun declareAngleInDegreesSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                minAngle: Float,
                maxAngle: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false) {
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeAngleInDegreesSelector(
                            selectorName, fragment, toolbar, placer, minAngle, maxAngle, name, shortName,
                            filter, argName, resId, proMode
                    ) }
        }

        /**
         * Same sequence as makeAngleInDegreesSelector, but the wrapped value and the plus/minus
         * step are in radians.
         */
        fun makeAngleInRadiansSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                minAngle: Float,
                maxAngle: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false): Pair<ToolbarToggleButton, FluidSelector> {
            // The radians wrapper receives minAngle and maxAngle as given, so callers must pass
            // them in radians, e.g. 0 to 6.2831855 for a full turn.
            val selector = SelectorBuilder.newFloatBuilder(AngleInRadiansPhaseSelector(filter, argName, minAngle, maxAngle, name)).create(fragment.papActivity).hide().build()
            // One degree, in radians.
            selector.addPlusMinusFloatButtons(0.017453292f)

            // Placement again happens before the toggle button is created.
            placer.eval(selector)

            val button = toolbar.newToggleSelector(resId, selector)
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            button.visibility = View.GONE

            // Whenever the filter's argument is updated, this selector will be kept in sync.
            FragmentMain.subscribeSelectorToFilter(filter, argName, selector)
            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeAngleInRadiansSelector by storing a Runnable under selectorName.
         */
        fun declareAngleInRadiansSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                minAngle: Float,
                maxAngle: Float,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false) {
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeAngleInRadiansSelector(
                            selectorName, fragment, toolbar, placer, minAngle, maxAngle, name, shortName,
                            filter, argName, resId, proMode
                    ) }
        }

        /*
        Color selector.
         */

        /**
         * Called when making new color selectors.
         * Parameters are the same as float selector, plus:
         *
         * @param colorSet The set of colors (integers) for the selector to offer.
         */
        fun makeColorSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                colorSet: ArrayList<Int>,
                filter: Filter,
                argName: String,
                proMode: Boolean = false): Pair<ToolbarToggleButton, FluidSelector> {
            // The ColorSelector wrapper offers only the colors in colorSet; no plus/minus buttons
            // are added, since the choices are discrete.
            val selector = SelectorBuilder.newColorBuilder(ColorSelector(filter, argName, colorSet)).create(fragment.papActivity).hide().build()

            placer.eval(selector)

            // The color toggle takes no drawable resource, unlike the float and angle toggles.
            val button = toolbar.newToggleColorSelector(selector)
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            button.visibility = View.GONE

            // Whenever the filter's argument is updated, this selector will be kept in sync.
            FragmentMain.subscribeSelectorToFilter(filter, argName, selector)
            // A second subscription keeps the button, as well as the selector, in step with the
            // filter argument.
            FragmentMain.subscribeColorButtonToFilter(filter, argName, button)
            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeColorSelector by storing a Runnable under selectorName; the colorSet list is
         * captured by reference, not copied.
         */
        fun declareColorSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                colorSet: ArrayList<Int>,
                filter: Filter,
                argName: String,
                proMode: Boolean = false) {
            // The Runnable forwards colorSet, filter and argName unchanged to makeColorSelector.
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeColorSelector(
                            selectorName, fragment, toolbar, placer, name, shortName,
                            colorSet, filter, argName, proMode
                    ) }
        }

        /*
            Multi-mode color selector.
         */
        fun makeMultiModeColorSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                showAlpha: Boolean = true,
                proMode: Boolean = false): Pair<ToolbarToggleButton, MultiModeColorSelector> {

            // The view is constructed directly rather than through SelectorBuilder, so its id and
            // initial visibility are set by hand below.
            val selector = MultiModeColorSelector(fragment.getActivity())
            // A generated id is needed because this view does not come from the builder's create
            // step.
            selector.id = AndroidUtils.getUniqueId()
            selector.setShowAlpha(showAlpha)
            // The view starts hidden, matching what the builder's hide() does for the other
            // selectors.
            selector.visibility = View.GONE

            placer.eval(selector)

            val button = toolbar.newToggleColorSelector(selector)
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            button.visibility = View.GONE

            // Selector color changes update the button and the filter.
            selector.colorModel.addListener { color ->
                button.setColor(color)
                // Every color change is written as a Constant at PRIORITY_0, and the button color
                // is set in the same callback.
                filter.setArg(argName, Constant(color), Filter.PRIORITY_0)
            }

            // Filter updates.
            val selectorRef = WeakReference(selector)
            // The filter's listener holds the selector only weakly, so the filter does not keep
            // the view alive; once the view is collected, later filter changes are skipped while
            // the listener stays registered.
            filter.addListener { changedFilter, _ ->
                selectorRef.get()?.let { syncMultiModeColorSelectorToFilter(changedFilter, argName, it) }
            }
            // An initial sync shows the filter's current value at once instead of waiting for the
            // first filter change.
            syncMultiModeColorSelectorToFilter(filter, argName, selector)

            // Keep the color button in sync with the filter's argument.
            FragmentMain.subscribeColorButtonToFilter(filter, argName, button)

            // The pro flag is touched only for users without the full version.
            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeMultiModeColorSelector by storing a Runnable under selectorName, with
         * showAlpha defaulting to true.
         */
        fun declareMultiModeColorSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                showAlpha: Boolean = true,
                proMode: Boolean = false) {
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeMultiModeColorSelector(
                            selectorName, fragment, toolbar, placer, name, shortName,
                            filter, argName, showAlpha, proMode) }
        }

        /**
         * Copies the filter argument into the selector's color model. It acts only when the
         * argument is a Constant holding an Int color or a SelectableColor, whose color is used. A
         * missing argument, a non-Constant argument or any other value type leaves the selector
         * unchanged.
         */
        private fun syncMultiModeColorSelectorToFilter(
                filter: Filter, argName: String,
                selector: MultiModeColorSelector) {

            // For each possible constant we might receive:
            val arg = filter.getArg(argName)
            if (arg != null && arg is Constant) {
                // The Constant's value is itself a wrapper, so the raw payload is two levels down.
                val value = arg.value.value
                if (value is Int) {
                    selector.colorModel.setColor(value)
                } else if (value is SelectableColor) {
                    selector.colorModel.setColor(value.color)
                }
            }
        }

        /*
            HSL hue selector.
         */
        fun makeHueSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false): Pair<ToolbarToggleButton, HueSelector> {

            // Like the multi-mode color selector, this view is built directly, so its id and
            // visibility are set by hand.
            val selector = HueSelector(fragment.getActivity())
            selector.id = AndroidUtils.getUniqueId()
            selector.visibility = View.GONE
            placer.eval(selector)

            val button = toolbar.newToggleSelector(resId, selector)
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            button.visibility = View.GONE

            // Selector color changes update the filter's hue.
            selector.colorModel.addListener { color ->
                val hsl = HSLColor.fromRGB(color)
                // Only the first component of the HSL triple is written; the saturation and
                // lightness of the picked color are dropped.
                filter.setArg(argName, Constant(hsl[0]), Filter.PRIORITY_0)
            }

            // Filter updates.
            val selectorRef = WeakReference(selector)
            // The weak reference lets the selector be collected without unregistering; after that,
            // filter changes are ignored.
            filter.addListener { changedFilter, _ ->
                selectorRef.get()?.let { syncHueSelectorToFilter(changedFilter, argName, it) }
            }
            // Syncs the hue once at creation so the selector starts at the filter's current value.
            syncHueSelectorToFilter(filter, argName, selector)

            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeHueSelector by storing a Runnable under selectorName.
         */
        fun declareHueSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false) {
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeHueSelector(
                            selectorName, fragment, toolbar, placer, name, shortName,
                            filter, argName, resId, proMode
                    ) }
        }

        /**
         * Reads the filter argument and, when it is a Constant holding any Number, sets the
         * selector's hue to that number as a Float: Int 120 becomes 120f. Any other value, or a
         * missing argument, leaves the hue as it was.
         */
        private fun syncHueSelectorToFilter(
                filter: Filter, argName: String, selector: HueSelector) {

            val arg = filter.getArg(argName)
            if (arg != null && arg is Constant) {
                val value = arg.value.value
                if (value is Number) {
                    selector.colorModel.setHue(value.toFloat())
                }
            }
        }

        /**
         * Builds a single button with no selector view, no toolbar and no placer. The fragment
         * creates the button for the given delegation mode. It joins the "pan/zoom buttons" group
         * instead of the parameter buttons, is not added to filterParameterButtons2, and its
         * FunctionalViewGroup holds the button alone.
         */
        fun makeMoveAndScaleButton(
                name: String,
                fragment: FragmentMain,
                resId: Int,
                mode: FragmentMain.DelegationMode
        ): ToolbarToggleButton {

            // Construction and behavior of the button are left entirely to the fragment; this
            // function only registers the result.
            val button = fragment.makeMoveAndScaleButton(resId, mode)

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(name))
            fragment.viewManager.addCheckedExclusives("pan/zoom buttons", button)

            fragment.addFunctionalViewGroup(name, FunctionalViewGroup(button))
            return button
        }

        /**
         * Defers makeMoveAndScaleButton by storing a Runnable under name.
         */
        fun declareMoveAndScaleButton(
                name: String,
                fragment: FragmentMain,
                resId: Int,
                mode: FragmentMain.DelegationMode) {
            fragment.declaredViewGroups[name] =
                    Runnable { makeMoveAndScaleButton(
                            name, fragment, resId, mode
                    ) }
        }

        /**
         * Same registration as makeMoveAndScaleButton, but the fragment builds its trace button,
         * which shares the "pan/zoom buttons" group.
         */
        fun makeTraceButton(
                name: String,
                fragment: FragmentMain,
                resId: Int,
                mode: FragmentMain.DelegationMode
        ): ToolbarToggleButton {
            // The fragment creates the button for the given mode; only the viewManager
            // registration and grouping happen here.
            val button = fragment.makeTraceButton(resId, mode)

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(name))
            fragment.viewManager.addCheckedExclusives("pan/zoom buttons", button)

            fragment.addFunctionalViewGroup(name, FunctionalViewGroup(button))
            return button
        }

        /**
         * Defers makeTraceButton by storing a Runnable under name.
         */
        fun declareTraceButton(
                name: String,
                fragment: FragmentMain,
                resId: Int,
                mode: FragmentMain.DelegationMode) {
            fragment.declaredViewGroups[name] =
                    Runnable { makeTraceButton(
                            name, fragment, resId, mode
                    ) }
        }

        /**
         * Builds a vignette-style selector over a fixed list of items. The optional typer is
         * passed through to ItemPhaseSelector; the sync and registration steps match
         * makeFloatSelector.
         */
        fun makeItemSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                itemSet: ArrayList<SelectorBuilder.Item>,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false,
                typer: TypedFunction1<Any, Type>? = null): Pair<ToolbarToggleButton, FluidSelector> {
            // This builder is created with fragment.activity, whereas the float, angle and color
            // builders use fragment.papActivity.
            val selector = SelectorBuilder.newVignetteBuilder(ItemPhaseSelector(fragment, filter, argName, typer, itemSet)).create(fragment.activity).hide().build()

            placer.eval(selector)

            val button = toolbar.newToggleSelector(resId, selector)
            button.label = (shortName ?: name).uppercase()
            toolbar.add(button)
            button.visibility = View.GONE

            // Whenever the filter's argument is updated, this selector will be kept in sync.
            FragmentMain.subscribeSelectorToFilter(filter, argName, selector)
            // The pro flag is touched only for users without the full version.
            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeItemSelector, but no typer is forwarded, so a selector built from this
         * Runnable always gets the default null typer.
         */
        fun declareItemSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                shortName: String?,
                itemSet: ArrayList<SelectorBuilder.Item>,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean = false) {
            // itemSet is captured by reference, so changes made to that list before the Runnable
            // runs are seen by the selector.
            fragment.declaredViewGroups[selectorName] =
                    Runnable { makeItemSelector(
                            selectorName, fragment, toolbar, placer, name, shortName,
                            itemSet, filter, argName, resId, proMode) }
        }

        /**
         * Builds a vignette selector over the bookmarks plus any extra filters. Unlike the others,
         * it keeps the builder so it can rebuild the model later. It refreshes on toggle-check and
         * on a "BOOKMARKS" message, and clears one cached preview on a single-argument "BOOKMARK"
         * message. The label comes from name alone.
         */
        fun makeBookmarkSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                extraFilters: TypedFunction0<ArrayList<NamedFilter>>,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean
        ): Pair<ToolbarToggleButton, FluidSelector> {

            // Fixed 70 by 70 cells, plus a painter for the case where the set is empty.
            val selectorBuilder = SelectorBuilder.newVignetteBuilder(
                    BookmarkVignetteSelector(fragment, filter, argName, extraFilters))
                    .setDimensions(70f, 70f)
                    .setEmptySetPainter(FragmentMain.getEmptyBookmarkPainter(fragment.activity))
                    .create(fragment.activity)
                    .hide()
            // The builder stays in scope because the toggle action and the model observer both
            // call updateModel on it later.
            val selector = selectorBuilder.build()
            // Placement happens before the toggle button is created, as in the other selectors.
            placer.eval(selector)

            val button = toolbar.newToggleSelector(resId, selector)
            button.label = name.uppercase()
            // Rebuilding on check means the set is refreshed each time the user opens the
            // selector, not only when bookmarks change.
            button.setToggleAction { _, wasChecked ->

                // If the button is being checked, update the set.
                if (wasChecked) {
                    selectorBuilder.updateModel()
                }
            }

            toolbar.add(button)
            button.visibility = View.GONE

            // Update the model when the bookmarks set changes.
            fragment.model.addObserver(Observer { _, aArg ->
                if (fragment.isDetached) {
                    // Ignores notifications once the fragment is detached, so no views are rebuilt
                    // for a fragment no longer shown.
                    return@Observer
                }

                // The cast requires every argument sent to this observer to be a Message; anything
                // else throws ClassCastException.
                val message = aArg as Message
                when {
                    // === compares identity, so this branch matches only when message.type is the
                    // very same String instance as the literal; an equal string built at run time
                    // falls through.
                    message.type === "BOOKMARKS" -> selectorBuilder.updateModel()
                    // Only a BOOKMARK message with exactly one argument is handled; other argument
                    // counts are ignored.
                    message.type === "BOOKMARK" && message.args.size == 1 -> {
                        val b = message.args[0] as Bookmarks.Bookmark
                        // The cache cleared belongs to fragment.bookmarksSelector, not necessarily
                        // the selector built in this call.
                        val m = fragment.bookmarksSelector.model
                        // Both casts require an ObjectSetModel whose painter is a
                        // NamedObjectPainter; otherwise they throw.
                        val p = (m as FluidSelector.ObjectSetModel).objectPainter
                        (p as FluidSelector.NamedObjectPainter).clearFromCache(b)
                    }
                }
            })

            // Whenever the filter's argument is updated, this selector will be kept in sync.
            FragmentMain.subscribeSelectorToFilter(filter, argName, selector)
            // The pro flag is touched only for users without the full version.
            if (!fragment.model.settings.hasFull()) {
                button.setShowProRestriction(proMode)
            }

            fragment.viewManager.add(button, ViewManager.FadeInOut.NONE, getButtonName(selectorName))
            fragment.viewManager.addCheckedExclusives("parameter buttons", button)
            fragment.filterParameterButtons2.add(button)
            fragment.viewManager.add(selector, ViewManager.FadeInOut.NONE, getSelectorName(selectorName))
            fragment.viewManager.addVisibilityExclusives("selectors", selector)

            fragment.addFunctionalViewGroup(selectorName, FunctionalViewGroup(button, selector))
            return Pair(button, selector)
        }

        /**
         * Defers makeBookmarkSelector by storing a Runnable under selectorName. proMode has no
         * default here, matching makeBookmarkSelector.
         */
        fun declareBookmarkSelector(
                selectorName: String,
                fragment: FragmentMain,
                toolbar: Toolbar,
                placer: TypedThunk1<View>,
                name: String,
                extraFilters: TypedFunction0<ArrayList<NamedFilter>>,
                filter: Filter,
                argName: String,
                resId: Int,
                proMode: Boolean
        ) {
            // The Runnable forwards every argument unchanged; extraFilters is a function, so the
            // extra filters are fetched by the selector when it needs them, not at declaration.
            fragment.declaredViewGroups[selectorName] = Runnable {
                makeBookmarkSelector(
                        selectorName,
                        fragment,
                        toolbar,
                        placer,
                        name,
                        extraFilters,
                        filter,
                        argName,
                        resId,
                        proMode
                )
            }
        }
    }
}
