/*
 * Builds a DynamicEffectType from a JSON filter description. The JSON is parsed once when make is
 * called. Each generator evaluation applies that parsed filter to the model's preFilter as read at
 * that moment and logs the result.
 */
package com.bravotec.paplib.effect;

import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.Filters;
import com.bravotec.paplib.model.Model;
import com.bravotec.util.Generator;
import com.bravotec.util.Log;

public class DynamicEffectTypeFromJSON {
    public static final String TAG = DynamicEffectTypeFromJSON.class.toString();

    public static DynamicEffectType make(String name, String inJSON, final Model m) {
        final Filter varFilter = Filter.inJSON(inJSON);
        return new DynamicEffectType(name, new Generator<Filter>() {
            @Override
            public Filter eval() {
                Filter f = Filters.apply(varFilter, m.preFilter);
                Log.d(TAG, "$$$$$$$$$$$$$$$ applied preset: " + f);
                return f;
            }
        });
    }
}
