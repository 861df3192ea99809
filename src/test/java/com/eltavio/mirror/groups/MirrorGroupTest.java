/*
 * Robolectric test that applies every type of the Mirror group to the gradient picture from
 * GroupPictures. Each result must differ from the source. Four named types are then checked for
 * symmetry, pixel against mirrored pixel, within a tolerance of 6.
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

/** The Mirror group from the app's start: every type changes the picture, and the halves mirror each other as the flips say. */
@RunWith(RobolectricTestRunner.class)
public class MirrorGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeMirrorsThePicture() throws Exception {
        Bitmap source = GroupPictures.gradient(64, 48, false);
        AppDriver app = new AppDriver(source, folder.getRoot());
        int count = 0;
        for (EffectType type : app.group("Mirror")) {
            Bitmap result = app.apply(type);
            assertTrue(type.name, GroupPictures.differs(source, result));
            // x asks for left-right symmetry and y for top-bottom symmetry; Quad 1 needs both.
            boolean x = type.name.equals("Horizontal 1") || type.name.equals("Quad 1");
            boolean y = type.name.equals("Vertical 1") || type.name.equals("Quad 1") || type.name.equals("Axial Symmetry");
            int w = result.getWidth();
            int h = result.getHeight();
            if (x || y) {
                count++;
                // Every third row and column is sampled to keep the checks few.
                for (int j = 0; j < h; j += 3) {
                    for (int i = 0; i < w; i += 3) {
                        if (x) {
                            // Pixel i pairs with w-1-i, so on a 64-wide result column 0 pairs with
                            // 63.
                            assertClose(type.name + " at " + i + "," + j, result.getPixel(i, j), result.getPixel(w - 1 - i, j), 6);
                        }
                        if (y) {
                            assertClose(type.name + " at " + i + "," + j, result.getPixel(i, j), result.getPixel(i, h - 1 - j), 6);
                        }
                    }
                }
            }
        }
        // Exactly four types must have been checked, so a renamed or missing type makes the test
        // fail instead of skipping its symmetry check.
        assertEquals(4, count);
    }
}
