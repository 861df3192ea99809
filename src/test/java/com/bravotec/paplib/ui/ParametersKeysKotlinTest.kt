/*
 * Checks from Kotlin that a key reads the same through Parameters itself and through either
 * holder, Utils or Utils_2.
 */
package com.bravotec.paplib.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The parameter keys as the Kotlin effect types read them, through either holder. */
class ParametersKeysKotlinTest {

    @Test
    fun keysResolveFromKotlin() {
        assertEquals("hue", Parameters.HUE)
        assertEquals(Parameters.HUE, Parameters.Utils.HUE)
        assertEquals(Parameters.VIEW_ANGLE, Parameters.Utils_2.VIEW_ANGLE)
    }
}
