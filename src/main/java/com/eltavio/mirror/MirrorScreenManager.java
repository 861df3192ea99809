/*
 * Gives the library's ScreenManager this app's two screens. Each call builds a new fragment, so
 * every display starts from a fresh instance.
 */
package com.eltavio.mirror;

import android.app.Fragment;

import com.bravotec.paplib.ui.ScreenManager;
import com.eltavio.mirror.ui.FragmentIntro;
import com.eltavio.mirror.ui.FragmentMirror;

/**
 * The app's screens: its intro first, then its main screen.
 */
public class MirrorScreenManager extends ScreenManager {

    @Override
    public Fragment getIntro() {
        return new FragmentIntro();
    }

    @Override
    public Fragment getMain() {
        return new FragmentMirror();
    }
}
