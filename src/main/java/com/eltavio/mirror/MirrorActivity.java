package com.eltavio.mirror;

import android.app.Fragment;

import com.bravotec.paplib.ui.PapActivity;
import com.eltavio.mirror.ui.FragmentFlow;
import com.eltavio.mirror.ui.FragmentMirror;
import com.eltavio.mirror.ui.FragmentTestCurves;

/**
 * The app's activity: the library's activity with this app's values and screens.
 */
public class MirrorActivity extends PapActivity {

    public MirrorActivity() {
        super(new MirrorApp(), new MirrorScreenManager());
        app.setActivity(this);
        screenManager.setActivity(this);
    }

    public void showGenerators() {
        screenManager.showMain(FragmentMirror.SHOW_GENERATORS);
    }

    public void showOpenGLTest() {
        show(new FragmentTestCurves());
    }

    public void showFlow() {
        show(new FragmentFlow());
    }

    public void showInstagramMirrorLabUserAccount() {
        showInstagramUserAccount(getString(R.string.instagram_account));
    }

    /** Puts the screen over the main one; back returns to it. */
    protected void show(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
