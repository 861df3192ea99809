package com.bravotec.paplib.filter.progressive;

import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;

/**
 * A filter whose result can be built up step by step (strokes of a brush) on a kept state instead
 * of being recomputed from its sources each time.
 */
public interface Progressive {

    /**
     * A fresh state computed from the filter's evaluated args.
     */
    ProgressiveState start(HashMap<String, Value> args, EvalContext context) throws EvalException;

    /**
     * Applies one change (for instance a list of strokes) to the state.
     */
    void applyProgress(ProgressiveState state, Object change, EvalContext context);
}
