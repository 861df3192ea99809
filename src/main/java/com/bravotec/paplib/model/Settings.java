/*
 * Holds app-wide, mutable defaults for resolution, saving, UI and feature flags, plus getters that
 * derive limits from them. Resolution limits depend on appMode. Video and key-frame limits depend
 * on hasDev and hasFull, which both return true here, so those getters always take their first,
 * largest branch.
 */
package com.bravotec.paplib.model;

import android.app.Activity;

import com.bravotec.paplib.Constants;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.gui.AndroidUtils;

public class Settings {

	public static final String DEV = "DEV";
	public static final String PRO = "PRO";
    public static final String FREE = "FREE";
    public static final String NONE = "NONE";

	/**
	 * getMaxResolution and getActualMaxResolution compare this with ==, so it must hold one of the
	 * constants above itself, not an equal string built elsewhere.
	 */
	public String appMode = DEV; 
	public String forcedAppMode = FREE;

	public static enum SaveFormat {
		JPEG, PNG
	}

	public SaveFormat saveFormat = SaveFormat.JPEG;
	public int sourceViewResolution = 1600;
	public Integer preferredSaveResolution = null;
	public int destinationSaveOutputPixelSize = 0;
	public int destinationSaveResolution = 1600;
	/**
	 * Three million pixels, roughly a 1732×1732 square.
	 */
	public int maxOutputPixelCount = 3000000;
    public int maxBookmarkCount = 100;
	public boolean requireConfirmationToDeleteBookmarks = false;
	public int maxTextureSize = AndroidUtils.getMaxTextureSize();

	public int jpegShareQuality = 95;
	public int jpegSaveQuality = 95;
	public int pngSaveQuality = 95;
	public boolean saveWithGrid = false;
	public boolean showGrid = false;
	public boolean showGridButton = true;
	public boolean preventFlicker = false;
	public boolean showScrollViewHints = true;
	public boolean singleEvalQueue = true;

	public float previewMaxComputeTime = (float) .03;

	public boolean useAntialiasing = false;
	public boolean useBetaFilters = false;
	public boolean useRenderscript = false;
	public boolean useNewBilling = true;
	public boolean useWebviewPurchase = true;
	public boolean allowGoogleAnalytics = true;
	public boolean collectData = false;
	public boolean reportIAPSetupProblems = true;

	public int handIconRequests = 0;
	public long handIconDuration = 3000L;

	public boolean hidePlusOneButton = false;

	public static enum AoeInFiltterButtonLocation {
		WITH_FILTER_PARAMETERS, WITH_CANCEL_CONFIRM, DEFAULT, HIDE
	};

	public AoeInFiltterButtonLocation aoeInFiltterButtonLocation = AoeInFiltterButtonLocation.DEFAULT;
	public boolean showAOEui = false;
	public boolean showBookmarkUi = false;
	public boolean showBookmarkButtonInCancelConfirm = true;

    public long getHandIconDuration(PapActivity papActivity) {
        // Each call counts as a request, even though the returned duration never changes.
        handIconRequests++;
        return handIconDuration;
    }

    public boolean hasFull() {
		return true;
	}

	public boolean hasDev() {
		return true;
	}

	public int getMaxResolution() {
        // DEV gives 1600; any other mode gives 1024.
        return (appMode == DEV) ? 1600 : 1024;
	}

    public int getMinResolution() {
        return 8;
    }

    public int getActualMaxResolution() {
        // FREE is capped by the shared constant; every other mode falls back to getMaxResolution.
        if (appMode == FREE) return Constants.MAX_FREE_RESOLUTION;
        return getMaxResolution();
    }

    public int getActualMinResolution() {
        return 8;
    }

    public boolean noRenderscript() {
        return true;

    }

    public int[] getAvailableOutputResolutions(PapActivity papActivity) {
        // Total pixel counts equal to 1024², 1600² and 2048².
        return new int[]{1048576, 2560000, 4194304};
	}

	// Video parameters
	public int[] getVideoSupportedLargestDims() {
		// hasDev returns true, so this branch is taken and the list ends at 4096; the later
		// branches are not reached.
		if (hasDev())
			return new int[]{240, 320, 400, 480, 512, 560, 640, 800, 1000, 1024, 1200, 1280, 1400, 1560, 1600, 1800,
					1920, 2000, 2048, 2500, 3072, 3500, 4096};
		else if (hasFull())
			return new int[]{240, 320, 400, 480, 512, 560, 640, 800, 1000, 1024, 1200, 1280, 1400, 1560, 1600, 1800,
					1920, 2000, 2048};
		else
			return new int[]{240, 320, 400, 480, 512, 560, 640, 800};
	}

	public int getVideoMaxDurationInS() {
		// hasFull returns true, so this yields 60 and, in the method below, Integer.MAX_VALUE.
		return hasFull() ? 60 : 10;
	}

	public int getMaximumKeyFrameCount() {
		return hasFull() ? Integer.MAX_VALUE : 3;
	}
		
	public AoeInFiltterButtonLocation getAoeInFiltterButtonLocation(final Activity activity) {
		// Turning off showAOEui hides the button whatever location is configured. Otherwise
		// DEFAULT is resolved to WITH_FILTER_PARAMETERS, and any explicit location is returned
		// unchanged.
		if (!showAOEui) {
			return AoeInFiltterButtonLocation.HIDE;
		}
		return (aoeInFiltterButtonLocation == AoeInFiltterButtonLocation.DEFAULT) ? AoeInFiltterButtonLocation.WITH_FILTER_PARAMETERS
				: aoeInFiltterButtonLocation;
	}

    public boolean canHandleVideoImport() {
        return hasDev();
    }

    public boolean getShowBookmarkButtonInCancelConfirm() {
        // The button shows only when the bookmark UI as a whole is enabled as well.
        return showBookmarkUi && showBookmarkButtonInCancelConfirm;
    }
}
