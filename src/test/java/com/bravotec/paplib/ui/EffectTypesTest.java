/*
 * Opens the mirror app's main screen and checks its effect types. Every type in every toolbar
 * group must build a non-null filter, and at least 70 types whose class name maps to a filter
 * class must build an instance of that class. A second test takes the WhirlGL type, applies a
 * window drag and a pinch of factor 2 through the model, and checks that its filter's position and
 * scale follow.
 */
package com.bravotec.paplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings.Secure;

import com.bravotec.paplib.effect.EffectGroup;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Filter;
import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The groups of the app's main screen and the filters their effect types build from the model. */
@RunWith(RobolectricTestRunner.class)
public class EffectTypesTest {

    private FragmentMain main;

    @Before
    public void openMainScreen() {
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        activity.screenManager.showMain();
        // Runs the posted transactions so that the main fragment is in R.id.container when it is
        // looked up.
        ShadowLooper.idleMainLooper();
        main = (FragmentMain) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void everyTypeOfEveryGroupBuildsItsFilter() {
        int named = 0;
        for (EffectGroup group : main.effectGroups) {
            // A group can have no effect list; such a group is skipped.
            if (group.effects == null) {
                continue;
            }
            for (EffectType type : group.effects) {
                Filter filter = type.getFilter();
                assertNotNull(group.name + " / " + type.name, filter);
                // A type named after a filter builds that filter.
                String filterClass = type.getClass().getName().replace(".effect.", ".filter.").replace(".breaks.", ".glitch.");
                try {
                    // Types from other packages are not counted, though the not-null check above
                    // still covers them.
                    if (!type.getClass().getName().startsWith("com.bravotec.paplib.effect.")) {
                        continue;
                    }
                    // A class that does not exist throws ClassNotFoundException, caught below, so
                    // such a type is neither checked nor counted.
                    Class<?> expected = Class.forName(filterClass);
                    assertTrue(group.name + " / " + type.getClass() + " builds " + filter.getClass(), expected.isInstance(filter));
                    named++;
                } catch (ClassNotFoundException e) {
                    // The type's filter has another name, or the type builds a graph.
                }
            }
        }
        assertTrue("types named after their filter: " + named, named >= 70);
    }

    @Test
    public void aDragAndAPinchMoveAndScaleTheFilter() {
        EffectType whirl = null;
        for (EffectGroup group : main.effectGroups) {
            // Null effect lists count as empty here; the loop does not stop at a match, so the
            // last WhirlGL found is used.
            for (EffectType type : group.effects == null ? new EffectType[0] : group.effects) {
                if (type instanceof com.bravotec.paplib.effect.distort.WhirlGL) {
                    whirl = type;
                }
            }
        }
        Filter filter = whirl.getFilter();
        float x = filter.getArgAsFloat("model_x");
        float y = filter.getArgAsFloat("model_y");
        // Read before the gestures so that the values can be compared afterward.
        float scale = filter.getArgAsFloat("model_scale");

        // A drag in Window mode; the test asks only that model_x and model_y change, not by how
        // much.
        whirl.applyDelegation(FragmentMain.DelegationMode.Window, main.getModel(), 0f, 0f, 0.1f, 0.2f, 0.1f, 0.2f);
        // The Window-mode filter is scaled by 2 over the fields that Window mode's scaling names,
        // so model_scale must end at twice its old value, e.g. 0.5 becomes 1.0.
        main.getModel().applyScaling(whirl.getDelegationFilters(FragmentMain.DelegationMode.Window)[0], 2f,
                whirl.scalings.get(FragmentMain.DelegationMode.Window).fields);

        assertNotEquals(x, filter.getArgAsFloat("model_x"), 1e-6f);
        assertNotEquals(y, filter.getArgAsFloat("model_y"), 1e-6f);
        assertEquals(scale * 2f, filter.getArgAsFloat("model_scale"), 1e-4f);
    }
}
