/*
 * Wraps a value a selector offers, with a hook that subclasses override to change the screen; the
 * default hook does nothing.
 */
package com.bravotec.paplib.ui.util

import android.app.Fragment

/**
 * An item value offered by a selector that also acts on the screen when it is chosen: onModify
 * runs first, then the wrapped value goes to the filter.
 */
open class ValueForSelector<T>(val value: T) {

    open fun onModify(fragment: Fragment) {
    }
}
