/*
 * Provides a base for effects whose filter exposes several on-screen loci, each edited through a
 * manipulator drawn on the fragment's objectLayerView2 and bound to the locusN_x, locusN_y and
 * locusN_scale arguments of "this". Applying the effect starts every manipulator, reads the
 * filter's locus_mode constant into fragment.locusDelegationMode and then calls update; cancelling
 * stops them. update reads two pieces of fragment state: delegationMode and locusDelegationMode.
 * It hides all manipulators, then shows the one chosen by locusDelegationMode, but only while
 * delegationMode is ScaleAndPanLocus.
 */
package com.bravotec.paplib.effect

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.util.BoxManipulator
import com.bravotec.paplib.ui.util.CircularManipulator
import com.bravotec.paplib.ui.util.ColorChangeSelectionManipulator
import com.bravotec.paplib.ui.util.HueSelectionManipulator
import com.bravotec.paplib.ui.util.ScanlinesManipulator
import com.bravotec.paplib.ui.util.ValueManipulator
import com.bravotec.util.Collections
import com.bravotec.util.Generator

/**
 * The vararg view group names are turned into a list for DynamicEffectType; model is used only
 * during construction, while fragment is kept for later mode reads.
 */
abstract class LocusEffectType(
    model: Model,
    var fragment: FragmentMain,
    name: String,
    generator: Generator<Filter>,
    vararg functionalViewGroups: String
) : DynamicEffectType(name, generator, Collections.arrayList(functionalViewGroups)) {

    /**
     * Each manipulator receives the effect itself, the target "this", and the names of the x, y
     * and scale arguments it edits.
     */
    protected val manipulatorLocus1 = BoxManipulator(fragment.objectLayerView2, this, "this", "locus1_x", "locus1_y", "locus1_scale")
    protected val manipulatorLocus2 = CircularManipulator(fragment.objectLayerView2, this, "this", "locus2_x", "locus2_y", "locus2_scale")
    protected val manipulatorLocus3 = CircularManipulator(fragment.objectLayerView2, this, "this", "locus3_x", "locus3_y", "locus3_scale")
    protected val manipulatorLocus4 = HueSelectionManipulator(fragment.objectLayerView2, this, "this", "locus4_x", "locus4_y", "locus4_scale")
    protected val manipulatorLocus6 = ColorChangeSelectionManipulator(fragment.objectLayerView2, this, "this", "locus6_x", "locus6_y", "locus6_scale")
    protected val manipulatorLocus7 = ValueManipulator(fragment.objectLayerView2, this, "this", "locus7_x", "locus7_y", "locus7_scale")
    protected val manipulatorLocus8 = ScanlinesManipulator(fragment.objectLayerView2, this, "this", "locus8_x", "locus8_y", "locus8_scale")

    init {

        // Starting on apply and stopping on cancel keeps the manipulators active only while the
        // effect is being edited.
        applyAction {
            manipulatorLocus1.start()
            manipulatorLocus2.start()
            manipulatorLocus3.start()
            manipulatorLocus4.start()
            manipulatorLocus6.start()
            manipulatorLocus7.start()
            manipulatorLocus8.start()
        }
        cancelAction {
            manipulatorLocus1.stop()
            manipulatorLocus2.stop()
            manipulatorLocus3.stop()
            manipulatorLocus4.stop()
            manipulatorLocus6.stop()
            manipulatorLocus7.stop()
            manipulatorLocus8.stop()
        }
        setPictureReferential(PictureReferential.HEIGHT2)

        applySetRefAction(model, "locus", "this")

        // Registered after the start action so that update sees manipulators that have already
        // been started.
        applyAction {
            // Map the filter's locus_mode constant to the locus driven by scale-and-pan
            val arg = filter.getArg("locus_mode")
            // A non-constant locus_mode leaves locusDelegationMode unchanged, though update still
            // runs; for example, a constant 3 selects ScaleAndPanLocus3, and 0 or 9 select None,
            // so no manipulator is shown.
            if (arg is Constant) {
                val value = arg.value.value
                fragment.locusDelegationMode = when (value) {
                    1 -> FragmentMain.DelegationMode.ScaleAndPanLocus1
                    2 -> FragmentMain.DelegationMode.ScaleAndPanLocus2
                    3 -> FragmentMain.DelegationMode.ScaleAndPanLocus3
                    4 -> FragmentMain.DelegationMode.ScaleAndPanLocus4
                    5 -> FragmentMain.DelegationMode.ScaleAndPanLocus5
                    6 -> FragmentMain.DelegationMode.ScaleAndPanLocus6
                    7 -> FragmentMain.DelegationMode.ScaleAndPanLocus7
                    8 -> FragmentMain.DelegationMode.ScaleAndPanLocus8
                    else -> FragmentMain.DelegationMode.None
                }
            }

            // Refreshes visibility right away so that the new locus mode takes effect without
            // waiting for another update.
            update()
        }
        addLocusHandling()
    }

    /**
     * Hiding every manipulator first guarantees that at most one is visible. For example,
     * delegationMode ScaleAndPanLocus with locusDelegationMode ScaleAndPanLocus7 leaves only
     * manipulatorLocus7 showing.
     */
    override fun update() {
        manipulatorLocus2.setVisible(false)
        manipulatorLocus3.setVisible(false)
        manipulatorLocus4.setVisible(false)
        manipulatorLocus6.setVisible(false)
        manipulatorLocus1.setVisible(false)
        manipulatorLocus7.setVisible(false)
        manipulatorLocus8.setVisible(false)

        // In any other delegation mode, every manipulator stays hidden whatever locus mode is
        // stored.
        if (fragment.delegationMode == FragmentMain.DelegationMode.ScaleAndPanLocus) {
            when (fragment.locusDelegationMode) {
                FragmentMain.DelegationMode.ScaleAndPanLocus1 -> {
                    manipulatorLocus1.setVisible(true)
                }
                FragmentMain.DelegationMode.ScaleAndPanLocus2 -> {
                    manipulatorLocus2.setVisible(true)
                }
                FragmentMain.DelegationMode.ScaleAndPanLocus3 -> {
                    manipulatorLocus3.setVisible(true)
                }
                FragmentMain.DelegationMode.ScaleAndPanLocus4 -> {
                    manipulatorLocus4.setVisible(true)
                }
                FragmentMain.DelegationMode.ScaleAndPanLocus6 -> {
                    manipulatorLocus6.setVisible(true)
                }
                FragmentMain.DelegationMode.ScaleAndPanLocus7 -> {
                    manipulatorLocus7.setVisible(true)
                }
                FragmentMain.DelegationMode.ScaleAndPanLocus8 -> {
                    manipulatorLocus8.setVisible(true)
                }
                else -> {
                }
            }
        }
    }
}
