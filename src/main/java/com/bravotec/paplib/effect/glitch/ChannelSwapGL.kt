/*
 * Configures a channel swap limited to a locus. LocusEffectType receives the model and the
 * fragment, and the lambda builds the filter on model.preFilter with 1 as its default. Init binds
 * only intensity and mode and registers no gesture of its own.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * Swaps the colour channels by a numeric mode, within the locus chosen with the locus control.
 */
class ChannelSwapGL(model: Model, fragment: FragmentMain) : LocusEffectType(
        model, fragment,
        "Channel Swap",
        { com.bravotec.paplib.filter.glitch.ChannelSwapGL.create(model.preFilter, 1f) },
        Parameters.INTENSITY, Parameters.MODE_0_10,
        Parameters.LOCUS_MODE,
        "moveAndScaleLocus") {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "mode", "this")
    }
}
