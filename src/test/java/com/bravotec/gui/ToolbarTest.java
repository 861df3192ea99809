/*
 * Builds a toolbar and a ViewManager inside a RelativeLayout of a Robolectric activity. It adds
 * two action toggles and one toggle that shows a selector view, groups the three as
 * checked-exclusive, and clicks them. The asserts fix the checked states after each click and the
 * exact order in which the actions run. A change in how the group unchecks its other buttons will
 * therefore show up here.
 */
package com.bravotec.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravotec.paplib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Toolbar buttons in a checked-exclusive group of the ViewManager, as the main toolbar has them. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @Test
    public void exclusiveGroupKeepsOneButtonChecked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        // The root is attached as content view, so views placed in it belong to a live window.
        activity.setContentView(root);
        ViewManager viewManager = new ViewManager(activity, root);
        Toolbar toolbar = new Toolbar(activity);
        // The toolbar is placed at the bottom first, because Layouts.above positions the selector
        // relative to it.
        toolbar.addToBottomOfRelativeLayout(root);
        toolbar.setViewManager(viewManager);

        // Each action records its button name and the state it was called with.
        final List<String> runs = new ArrayList<String>();
        ToolbarToggleButton a = toolbar.newToggleButton(R.drawable.ic_select, (v, state) -> runs.add("a " + state));
        ToolbarToggleButton b = toolbar.newToggleButton(R.drawable.ic_blur, (v, state) -> runs.add("b " + state));
        View selector = new View(activity);
        // The selector starts hidden, and toggle c is expected to show and hide it.
        selector.setVisibility(View.GONE);
        Layouts.above(root, toolbar, selector, 100);
        ToolbarToggleButton c = toolbar.newToggleSelector(R.drawable.ic_hue, selector);
        // Registered with no fade, so visibility can be checked right after each click.
        viewManager.add(selector, ViewManager.FadeInOut.NONE, "selector");
        for (ToolbarToggleButton button : Arrays.asList(a, b, c)) {
            toolbar.add(button);
            viewManager.add(button, ViewManager.FadeInOut.NONE, "button " + button.getId());
        }
        // Only buttons added to this group uncheck each other.
        viewManager.addCheckedExclusives("main buttons", a, b, c);

        a.performClick();
        b.performClick();
        // After clicking a and then b, only b stays checked.
        assertEquals("false true false", checked(a, b, c));
        // every other button of the group runs its action with false; one that was checked runs
        // it a second time from its own listener
        assertEquals(Arrays.asList("b false", "a true", "a false", "a false", "b true"), runs);

        // Checking c unchecks the others and shows its selector.
        c.performClick();
        assertEquals("false false true", checked(a, b, c));
        assertEquals(View.VISIBLE, selector.getVisibility());
        // A second click on c unchecks it and hides the selector again, so the group allows no
        // button to be checked.
        c.performClick();
        assertEquals("false false false", checked(a, b, c));
        assertEquals(View.GONE, selector.getVisibility());
    }

    private static String checked(ToolbarToggleButton a, ToolbarToggleButton b, ToolbarToggleButton c) {
        return a.isChecked() + " " + b.isChecked() + " " + c.isChecked();
    }
}
