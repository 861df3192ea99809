/*
 * A factory subclass that feeds one picture to both inputs of PixelSortedImage2. create picks
 * ACCURATE mode and createInterpolated picks INTERPOLATED, both through the same protected
 * builder. copy makes a fresh instance and copies its args with copyChildren.
 */
package com.bravotec.paplib.filter.progressive;

import com.bravotec.paplib.filter.Filter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pixel sort of one picture: PixelSortedImage2 with the picture itself giving the brightness that
 * decides the sorted runs.
 */
public class PixelSortedImage extends PixelSortedImage2 {

    public static PixelSortedImage create(Filter source, float strength) {
        return create(source, strength, ACCURATE);
    }

    public static PixelSortedImage createInterpolated(Filter source, float strength) {
        return create(source, strength, INTERPOLATED);
    }

    /**
     * Each new filter starts with an empty stroke list and phase 0, and strength goes straight
     * into intensity.
     */
    protected static PixelSortedImage create(Filter source, float strength, String mode) {
        PixelSortedImage image = new PixelSortedImage();
        image.setArg("source", source);
        image.setArg("source2", source);
        image.setArg("strokes", new ArrayList<HashMap>());
        image.setArg("intensity", strength);
        image.setArg("mode", mode);
        image.setArg("phase", 0f);
        return image;
    }

    @Override
    public String getName() {
        return "pixelsorted";
    }

    @Override
    public Filter copy() {
        PixelSortedImage cp = new PixelSortedImage();
        copyChildren(cp);
        return cp;
    }
}
