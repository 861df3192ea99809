/*
 * Runs every Cutout type on a 64x48 gradient and requires each to differ from it. It then checks
 * the Square type, the group's first, column by column: columns far outside the square must match
 * the source, and a core inside the square must match the gradient zoomed 1.3 times about the
 * centre. The band between them, where the edge and shadow are, is not checked.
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
 * The Cutout group from the app's start: every type changes the picture; the square shows the
 * picture zoomed 1.3 times about the centre inside the square only (the model's cutout: size 0.85
 * of the short side, shadow 30).
 */
@RunWith(RobolectricTestRunner.class)
public class CutoutGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeCutsItsShapeOut() throws Exception {
        Bitmap source = GroupPictures.gradient(64, 48, false);
        AppDriver app = new AppDriver(source, folder.getRoot());
        EffectType[] types = app.group("Cutout");
        // Index 0 must be Square, because the detailed check below uses types[0].
        assertEquals("Square", types[0].name);
        for (EffectType type : types) {
            assertTrue(type.name, GroupPictures.differs(source, app.apply(type)));
        }
        Bitmap square = app.apply(types[0]);
        // the square spans 11.6..52.4 by 3.6..44.4; its shadow blurs 2.4 pixels
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Columns below 5 or above 58 lie more than 6 pixels from the square's sides at
                // 11.6 and 52.4, beyond the 2.4-pixel shadow, so they match the source within 3.
                if (x < 5 || x > 58) {
                    assertClose("outside at " + x + "," + y, source.getPixel(x, y), square.getPixel(x, y), 3);
                } else if (x >= 14 && x <= 49 && y >= 6 && y <= 41) {
                    // Undoes the 1.3 zoom about (32, 24). For example, x = 14 samples 32 + (14.5 -
                    // 32) / 1.3, which is about 18.5.
                    int expected = GroupPictures.gradientColor(32 + (x + 0.5f - 32) / 1.3f, 24 + (y + 0.5f - 24) / 1.3f);
                    assertClose("inside at " + x + "," + y, expected, square.getPixel(x, y), 5);
                }
            }
        }
    }
}
