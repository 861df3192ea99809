/*
 * Pairs a locus id with a delegation mode, which onModify stores on the main fragment before
 * telling it to refresh its current effect type.
 */
package com.bravotec.paplib.ui.util

import android.app.Fragment
import com.bravotec.paplib.ui.FragmentMain

/**
 * A locus mode item: the filter gets the locus id, and choosing it also tells the main screen
 * which locus a scale-and-pan gesture moves, the same pairing LocusEffectType makes on apply.
 */
class ValueWithLocusDelegation(locus: Int, val delegationMode: FragmentMain.DelegationMode) : ValueForSelector<Int>(locus) {

    override fun onModify(fragment: Fragment) {
        // The cast throws ClassCastException if the fragment is not a FragmentMain.
        val fragmentMain = fragment as FragmentMain
        fragmentMain.locusDelegationMode = delegationMode
        // The mode is stored first so that the refresh already sees it.
        fragmentMain.updateCurrentEffectType()
    }
}
