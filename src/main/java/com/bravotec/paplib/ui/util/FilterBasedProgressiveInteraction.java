package com.bravotec.paplib.ui.util;

import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.progressive.Progressive;
import com.bravotec.paplib.filter.progressive.ProgressiveState;

/**
 * An interaction (a brush) that works on one progressive filter: it holds that filter and the
 * state its last evaluation left, which the next strokes continue from.
 *
 * Only the part that the filter engine reads is here; the touch handling and the activity it
 * runs in (ProgressiveInteraction, start, runProgressiveInteraction) come with the screens.
 */
public class FilterBasedProgressiveInteraction {

    protected Progressive progressive;
    protected ProgressiveState state = null;

    /**
     * Keeps the previous picture on screen while a stroke is computed.
     */
    public boolean preventFlicker = false;

    public FilterBasedProgressiveInteraction(Progressive progressive) {
        this.progressive = progressive;
    }

    public FilterBasedProgressiveInteraction(Progressive progressive, boolean preventFlicker) {
        this.progressive = progressive;
        this.preventFlicker = preventFlicker;
    }

    public Filter getFilter() {
        return (Filter) progressive;
    }

    public ProgressiveState getState() {
        return state;
    }

    public void setState(ProgressiveState state) {
        this.state = state;
    }
}
