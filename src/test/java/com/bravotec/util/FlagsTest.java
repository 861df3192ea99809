/*
 * Checks Flags: bits are set and read by index under a long salt, and the data passes checkData
 * only when read back with the salt it was made under, e.g. 1234 and not 98765.
 */
package com.bravotec.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The salted flags that hold the app's PRO bit (PapActivity.loadAppFlags). */
public class FlagsTest {

    @Test
    public void aFlagIsSetOnlyWhenSetAndOnlyForItsDevice() {
        Flags fresh = new Flags(1234L);
        assertFalse(fresh.get(0));
        // A fresh set of flags passes its own check, with every bit off.
        assertTrue(fresh.checkData());

        Flags pro = new Flags(1234L);
        pro.set(0, true);
        assertTrue(pro.get(0));
        // Setting bit 0 leaves bit 1 off.
        assertFalse(pro.get(1));
        assertTrue(new Flags(pro.getData(), 1234L).checkData());
        // the same stored value read with another device's salt does not check
        assertFalse(new Flags(pro.getData(), 98765L).checkData());
    }
}
