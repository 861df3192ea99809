/*
 * Holds an activation button and an optional selector view, either given directly or built lazily
 * by an initializer the first time init is called.
 */
package com.bravotec.paplib.ui.util

import android.view.View
import com.bravotec.util.Pair
import com.bravotec.util.TypedFunction0

public class FunctionalViewGroup {
    private var initializer: TypedFunction0<Pair<View, View>>? = null
    public var initialized: Boolean = true
    public var activationButton: View? = null
    public var selector: View? = null

    public constructor(initializer: TypedFunction0<Pair<View, View>>) {
        this.initializer = initializer
        this.initialized = false
    }

    public constructor(activationButton: View?, selector: View?) {
        this.activationButton = activationButton
        this.selector = selector
    }

    public constructor(activationButton: View?) {
        this.activationButton = activationButton
        this.selector = null
        this.initialized = true
    }


    /**
     * Runs at most once per lazy instance. If eval returns null, the group is marked initialized
     * with both views null, and the initializer is not tried again.
     */
    public fun init() {
        if (initialized) return

        initializer?.let { init ->
            val pair = init.eval()
            initialized = true
            activationButton = pair?.left
            selector = pair?.right
        }
    }

}
