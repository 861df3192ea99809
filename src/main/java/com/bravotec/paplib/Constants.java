package com.bravotec.paplib;

/**
 * Settings of the library fixed at build time.
 */
public class Constants {
    /** Largest picture side, in pixels, in the free mode. */
    public static final int MAX_FREE_RESOLUTION = 800;

    /** Kind of ad, for the logs; the build has no ad network. */
    public static final String AD_TYPE = "NONE";
    /** Delays between ads, in seconds; past the end the last one stays. */
    public static final int[] AD_DELAYS_IN_S = {60, 120, 300};

    /** One-time tips shown every time on developer builds. */
    public static final boolean ALWAYS_SHOW_ON_TIME_TIPS_FOR_DEV = false;

    /** Mark put after "_" in the names of saved results; pictures bearing it are results. */
    public static final String SAVE_RESULT_EXTENSION = "pap";
    /** Name, without extension, of the picture written for sharing. */
    public static final String SHARE_FILENAME = "share";
}
