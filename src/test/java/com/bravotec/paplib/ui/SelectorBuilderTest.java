/*
 * Builds FluidSelectors with SelectorBuilder against a TestActivity and a Model of the test's own,
 * bound to an Identity filter through the model's phaseRef or colorRef. One test checks that a
 * float selector writes its value into the filter and follows changes made through the ref. The
 * other checks the value and the change tags an item row writes over two gestures.
 */
package com.bravotec.paplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.bravotec.gui.FluidSelector;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.Identity;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.util.SelectorBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Selectors built by SelectorBuilder write what the user reaches into the filter they are bound to. */
@RunWith(RobolectricTestRunner.class)
public class SelectorBuilderTest {
    private PapActivity activity;
    private Model model;
    private Filter filter;

    @Before
    public void setUp() {
        // Built without setup(), so no lifecycle runs; the test's own Model and Settings replace
        // the activity's model.
        activity = Robolectric.buildActivity(PapActivityStartTest.TestActivity.class).get();
        model = new Model();
        model.settings = new Settings();
        activity.model = model;
        filter = new Identity();
    }

    @Test
    public void scaleWritesIntoTheBoundRefAndFollowsIt() {
        filter.setArg("phase", new Constant(0f));
        model.phaseRef.setRef(filter);
        // hide() builds the selector hidden, which shows as View.GONE below.
        FluidSelector selector = SelectorBuilder.newFloatBuilder(new FloatPhaseSelector(model.phaseRef, "phase", 500, -3f, 3f, "Angle"))
                .create(activity).hide().build();
        // Subscribing lets the selector follow changes made through the ref, which the end of the
        // test checks.
        FragmentMain.subscribeSelectorToFilter(model.phaseRef, "phase", selector);
        assertEquals(View.GONE, selector.getVisibility());

        selector.changeSelection(1.5f);
        // The selection is written into the filter as a Constant holding a Float.
        assertEquals(1.5f, (Float) ((Constant) filter.getArg("phase")).getValue().getValue(), 0f);

        model.phaseRef.setArg("phase", new Constant(-2f));
        assertEquals(-2f, (Float) selector.getSelection(), 0f);
    }

    @Test
    public void itemRowWritesTheItemValueFirstChangeOfAGestureAtPriority0() {
        ArrayList<SelectorBuilder.Item> items = new ArrayList<>();
        items.add(new SelectorBuilder.Item("STRAIGHT", "Straight", null));
        items.add(new SelectorBuilder.Item("WAVE", "Wave", null));
        model.colorRef.setRef(filter);
        final ArrayList<Object> tags = new ArrayList<>();
        // Records the change tag of each change to the filter, in order.
        filter.addListener((f, changeTag) -> tags.add(changeTag));
        // The FragmentMain is a fresh instance that is never attached; it is only passed to the
        // selector.
        FluidSelector selector = SelectorBuilder.newVignetteBuilder(new ItemPhaseSelector(new FragmentMain(), model.colorRef, "mode", null, items))
                .create(activity).build();

        selector.changeSelection("WAVE");
        selector.changeSelection("STRAIGHT");
        // notifySelectionSet ends the gesture, so the next change starts a new one.
        selector.notifySelectionSet();
        selector.changeSelection("WAVE");

        assertEquals("WAVE", ((Constant) filter.getArg("mode")).getValue().getValue());
        // The first change of each gesture carries SELECTOR_PRIORITY_0 and later ones
        // SELECTOR_PRIORITY_1: WAVE (0), STRAIGHT (1), then WAVE again (0) after
        // notifySelectionSet, which also leaves WAVE in the filter.
        assertSame(FragmentMain.SELECTOR_PRIORITY_0, tags.get(0));
        assertSame(FragmentMain.SELECTOR_PRIORITY_1, tags.get(1));
        assertSame(FragmentMain.SELECTOR_PRIORITY_0, tags.get(2));
    }
}
