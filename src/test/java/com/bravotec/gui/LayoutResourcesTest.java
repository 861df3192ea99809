/*
 * Inflates each layout under Robolectric and checks, id by id, that findViewById returns a view of
 * the expected class. A missing id also fails, because isInstance of null is false. Ids and
 * classes are passed as alternating pairs in one varargs array. A wrong order or count therefore
 * surfaces as a ClassCastException or ArrayIndexOutOfBoundsException rather than as an assertion
 * message. The color selector is checked on a constructed instance because its layout is a merge
 * that cannot be inflated alone.
 */
package com.bravotec.gui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bravotec.paplib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each layout that the code inflates holds every id that the code looks up in it, as the class
 * the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutResourcesTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity. setup()
     * takes it through create, start and resume, so inflation uses a real theme and real
     * resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void check(int layout, Object... idsAndClasses) {
        // Inflating with a null parent ignores the root's layout params, which does not affect id
        // lookup. A merge layout would throw here, so such views go through the View overload.
        check(activity.getLayoutInflater().inflate(layout, null), idsAndClasses);
    }

    private void check(View root, Object... idsAndClasses) {
        // Steps over pairs. An odd-length argument list fails with ArrayIndexOutOfBoundsException
        // on the last id.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            View view = root.findViewById((Integer) idsAndClasses[i]);
            Class<?> type = (Class<?>) idsAndClasses[i + 1];
            // The entry name, for example "img_view", makes the failure message readable. The
            // message also shows the view found, or null when there is none.
            String name = activity.getResources().getResourceEntryName((Integer) idsAndClasses[i]);
            // isInstance accepts subclasses, so a View.class entry only checks that the id exists.
            assertTrue(name + " is " + view, type.isInstance(view));
        }
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        // The main layout must hold the custom PictureView and Progress classes of this package,
        // not just any view.
        check(R.layout.activity_pap_main, R.id.coordinatorLayout, CoordinatorLayout.class,
                R.id.img_view, PictureView.class, R.id.container, FrameLayout.class, R.id.progress, Progress.class);
        check(R.layout.basic_text_dialog, R.id.text, TextView.class);
        check(R.layout.fragment_pap_intro, R.id.app_title, ImageView.class, R.id.background, ImageView.class,
                R.id.big_camera_button, View.class, R.id.big_load_image_button, View.class,
                R.id.big_recent_button, ImageButton.class, R.id.intro_feature_text, TextView.class,
                R.id.new_actions_container, LinearLayout.class);
        // This layout is checked loosely: View.class for most ids, and only recent_image must be
        // an ImageView.
        check(R.layout.fragment_intro, R.id.app_title, View.class, R.id.background, View.class,
                R.id.big_camera_button, View.class, R.id.big_load_image_button, View.class,
                R.id.big_recent_button, View.class, R.id.big_generator_button, View.class,
                R.id.recent_image, ImageView.class);
        check(R.layout.fragment_purchase_pro, R.id.top_green_gradient, ImageView.class,
                R.id.bottom_green_gradient, ImageView.class, R.id.purchase_title, TextView.class,
                R.id.purchase_paragraph1, TextView.class, R.id.pro_purchase_button, Button.class,
                R.id.pro_purchase_button2, Button.class, R.id.sections, ViewGroup.class);
        check(R.layout.fragment_purchase_pro_web, R.id.purchase_title, TextView.class,
                R.id.webview, WebView.class, R.id.progress, ProgressBar.class, R.id.pro_purchase_button, View.class);
        check(R.layout.save_dialog, R.id.filename_edittext, EditText.class, R.id.path_textview, TextView.class,
                R.id.path_button, ImageButton.class, R.id.type_spinner, Spinner.class,
                R.id.resolution_container, View.class, R.id.resolution_textview, TextView.class,
                R.id.resolution_seekbar, SeekBar.class, R.id.resolution_details, TextView.class);
        // The tip's scroll view must be the BypassableScrollview subclass.
        check(R.layout.tip, R.id.tip_bypassable_scrollview, BypassableScrollview.class, R.id.tip_container, ViewGroup.class);
        // color_selector is a merge that MultiModeColorSelector inflates into itself
        check(new MultiModeColorSelector(activity), R.id.grid_button, ToggleButton.class,
                R.id.rgb_button, ToggleButton.class, R.id.hsl_button, ToggleButton.class,
                R.id.container_grid, SelectableColorGrid.class, R.id.container_rgb, View.class,
                R.id.container_hsl, View.class, R.id.alpha_line, View.class, R.id.alpha_line2, View.class,
                R.id.color_selector_red_selector, ColorComponentSelector.class,
                R.id.color_selector_green_selector, ColorComponentSelector.class,
                R.id.color_selector_blue_selector, ColorComponentSelector.class,
                R.id.color_selector_hue_selector, ColorComponentSelector.class,
                R.id.color_selector_saturation_selector, ColorComponentSelector.class,
                R.id.color_selector_luminosity_selector, ColorComponentSelector.class,
                R.id.color_selector_alpha_selector, ColorComponentSelector.class,
                R.id.color_selector_alpha2_selector, ColorComponentSelector.class,
                R.id.color_selector_red_value, TextView.class, R.id.color_selector_green_value, TextView.class,
                R.id.color_selector_blue_value, TextView.class, R.id.color_selector_hue_value, TextView.class,
                R.id.color_selector_saturation_value, TextView.class,
                R.id.color_selector_luminosity_value, TextView.class,
                R.id.color_selector_alpha_value, TextView.class, R.id.color_selector_alpha2_value, TextView.class);
    }
}
