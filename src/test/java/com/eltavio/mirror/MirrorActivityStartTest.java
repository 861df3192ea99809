package com.eltavio.mirror;

import static org.junit.Assert.assertNotNull;

import android.provider.Settings.Secure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's activity starts as the system starts it and puts up its first screen. */
@RunWith(RobolectricTestRunner.class)
public class MirrorActivityStartTest {

    @Test
    public void startsAndShowsAScreen() {
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.getModel());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.container));
    }
}
