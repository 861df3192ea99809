/*
 * Base of the brush interactions: start keeps the activity, which subclasses use to compute and
 * apply changes.
 */
package com.bravotec.paplib.ui.util;

import com.bravotec.gui.PictureView;
import com.bravotec.paplib.ui.PapActivity;

/**
 * An interaction that changes the picture step by step (a brush): the main screen hands it the
 * gestures made on the picture (touch down, translation, touch up, as PictureView reports them)
 * while it is the model's interaction, and it computes the picture as it goes.
 */
public abstract class ProgressiveInteraction extends PictureView.DefaultListener {

    /**
     * Class.toString gives "class " followed by the full class name.
     */
    public static final String TAG = ProgressiveInteraction.class.toString();

    protected PapActivity activity;

    /**
     * Starts the interaction in the activity.
     */
    public void start(PapActivity activity) {
        this.activity = activity;
    }
}
