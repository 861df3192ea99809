/*
 * Runs every Concentric type on a 64x48 gradient and requires each to differ from it. It then
 * checks the Square type, taken as the first of the group, pixel by pixel inside its innermost
 * square against the gradient sampled at the inverse of the 0.5 scale about the centre.
 */
package com.eltavio.mirror.groups;

import static com.eltavio.mirror.groups.GroupPictures.assertClose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Concentric group from the app's start: every type changes the picture; in the square type
 * the innermost square (0.3 of the long side) shows the picture at the scale the type sets (0.5)
 * about the centre.
 */
@RunWith(RobolectricTestRunner.class)
public class ConcentricGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeNestsItsShape() throws Exception {
        Bitmap source = GroupPictures.gradient(64, 48, false);
        AppDriver app = new AppDriver(source, folder.getRoot());
        EffectType[] types = app.group("Concentric");
        // Index 0 must be Square, because the detailed check below uses types[0].
        assertEquals("Square", types[0].name);
        for (EffectType type : types) {
            assertTrue(type.name, GroupPictures.differs(source, app.apply(type)));
        }
        Bitmap square = app.apply(types[0]);
        // the innermost square spans 22.4..41.6 by 14.4..33.6
        for (int y = 16; y <= 32; y++) {
            for (int x = 24; x <= 40; x++) {
                // Undoes the 0.5 scale about (32, 24) at pixel centres. For example, x = 24
                // samples the gradient at 32 + (24.5 - 32) / 0.5 = 17.
                int expected = GroupPictures.gradientColor(32 + (x + 0.5f - 32) / 0.5f, 24 + (y + 0.5f - 24) / 0.5f);
                assertClose("at " + x + "," + y, expected, square.getPixel(x, y), 5);
            }
        }
    }
}
