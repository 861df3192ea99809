/*
 * Checks from Java that the keys of com.bravotec.paplib.ui.Parameters resolve through both
 * holders, Utils_2 through static getters and Utils through its INSTANCE, and that both give the
 * same ANGLE_PRO.
 */
package com.bravotec.paplib.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The parameter keys as the app's Java screen reads them. */
public class ParametersKeysJavaTest {

    @Test
    public void keysResolveFromJava() {
        assertEquals("intensity", Parameters.Utils_2.getINTENSITY());
        assertEquals("intensity_relative", Parameters.Utils_2.getINTENSITY_RELATIVE());
        assertEquals(Parameters.Utils_2.getANGLE_PRO(), Parameters.Utils.INSTANCE.getANGLE_PRO());
    }
}
