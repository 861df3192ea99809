package com.eltavio.mirror.groups;

import static com.eltavio.mirror.groups.PolarGroupTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.gui.HueSelector;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.ui.AppDriver;
import com.bravotec.util.HSLColor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The area toolbar's Color group and Vignette to Color from the app's start: every type changes
 * the picture; Emphasize keeps the reds and greys the other hues.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The hue circle along the top half, a grey ramp along the bottom half. */
    private static Bitmap huesAndGreys(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = 255 * x / (width - 1);
                bitmap.setPixel(x, y, y < height / 2 ? Color.HSVToColor(new float[]{360f * x / width, 1f, 1f}) : Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    @Test
    public void everyColorTypeAndVignetteToColorChangeThePicture() throws Exception {
        Bitmap source = huesAndGreys(64, 48);
        AppDriver app = new AppDriver(source, folder.getRoot());
        List<EffectType> types = new ArrayList<>(Arrays.asList(app.group("Color")));
        types.add(type(app.group("Vignette"), "Vignette to Color"));
        assertEquals(17, types.size());
        for (EffectType type : types) {
            assertTrue(type.name, GroupPictures.differs(source, app.apply(type)));
        }
    }

    @Test
    public void emphasizeKeepsTheRedsAndGreysTheOtherHues() throws Exception {
        AppDriver app = new AppDriver(huesAndGreys(64, 48), folder.getRoot());
        Bitmap emphasized = app.apply(type(app.group("Color"), "Emphasize"));
        // the result may be larger than the picture: its pixels are taken at the picture's places
        int width = emphasized.getWidth(), y = emphasized.getHeight() * 10 / 48;
        int red = emphasized.getPixel(width / 64, y);
        assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
        for (int x : new int[]{21, 43}) {
            int grey = emphasized.getPixel(width * x / 64, y);
            assertTrue(x + ": " + Integer.toHexString(grey), Math.abs(Color.red(grey) - Color.green(grey)) < 8
                    && Math.abs(Color.green(grey) - Color.blue(grey)) < 8);
        }
    }

    @Test
    public void theHueSelectorShowsTheHueOfTheTypeAppliedWhileItWasClosed() throws Exception {
        AppDriver app = new AppDriver(huesAndGreys(64, 48), folder.getRoot());
        app.apply(type(app.group("Color"), "Selective Saturation"));
        HueSelector selector = (HueSelector) app.main.functionalViewGroups.get("hue").getSelector();
        // a drag along the hue bar, then, with the bar closed, the next type
        selector.getColorModel().setHue(180f);
        EffectType brightness = type(app.group("Color"), "Selective Brightness");
        app.apply(brightness);
        float hue = ((Number) ((Constant) brightness.getFilter().getArg("hue")).getValue().getValue()).floatValue();
        assertEquals(hue, HSLColor.fromRGB(selector.getColorModel().getColor())[0], 1f);
    }
}
