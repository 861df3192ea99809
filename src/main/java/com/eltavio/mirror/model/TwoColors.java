/*
 * Holds a background and foreground ARGB color pair, with a fixed list of preset pairs.
 */
package com.eltavio.mirror.model;

import android.graphics.Color;

public class TwoColors {
    /**
     * Array position is each preset's index; the first and third entries hold the same pair.
     */
    public static TwoColors[] presets = new TwoColors[] { new TwoColors(0xffffffff, 0xff000000), new TwoColors(0xff000000, 0xffffffff),
            new TwoColors(0xffffffff, 0xff000000), new TwoColors(0xff000000, Color.YELLOW),
            new TwoColors(0xff000000, 0xff00ffff),
            new TwoColors(Color.rgb(0, 10, 40), Color.rgb(255, 20, 0)),
            new TwoColors(Color.rgb(40, 0, 40), Color.rgb(255, 255, 120)),
            new TwoColors(Color.rgb(40, 0, 0), Color.rgb(255, 200, 200)),
    };

    public int background;
    public int foreground;

    public TwoColors(int background, int foreground) {
        this.background = background;
        this.foreground = foreground;
    }

}
