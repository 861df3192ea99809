/*
 * Builds the "pro" purchase screen from a layout, from texts and sections taken from App, and from
 * the price that the activity's in-app purchase handler gives for "pro". The view is built inside
 * activity.memoryManager.attempt, which receives the builder, the number 2 and a runnable that
 * shows the unrecoverable out-of-memory message. initSections adds an IconAndText row and an
 * optional text block for each App.PurchaseSection, and initTitleColor then gives the rows
 * background colours spaced around the hue circle.
 */
package com.bravotec.paplib.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotec.gui.IconAndText;
import com.bravotec.paplib.App;
import com.bravotec.paplib.R;
import com.bravotec.util.Pair;
import com.bravotec.util.TypedFunction0;

import java.util.ArrayList;

public class FragmentPurchase extends Fragment {
    private static final String TAG = FragmentPurchase.class.toString();
    private ArrayList<Pair<String, CheckBox>> links = new ArrayList<>();
    private ViewGroup sections;
    private ViewGroup scrollViewContent;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {

        final PapActivity activity = (PapActivity) getActivity();
        final App app = activity.getApp();

        // The View returned here comes from attempt, which is handed the builder, 2, and a
        // fallback runnable that shows the out-of-memory alert.
        return activity.memoryManager.attempt(new TypedFunction0<View>() {

            @Override
            public View eval() {
                View v = inflater.inflate(R.layout.fragment_purchase_pro, container, false);

                if (activity != null) {

                    String price = null;
                    if (activity != null && activity.iapHandler != null) {
                        price = activity.iapHandler.getPrice("pro");
                    }

                    // Without a known price both purchase buttons keep the text from the layout;
                    // with one they show the button label large and the price small below it.
                    if (price != null) {
                        ((Button) v.findViewById(R.id.pro_purchase_button)).setText(Html.fromHtml("<big>" + getString(R.string.purchase_button_text) + "</big><br><small>" + price + "</small>"));
                        ((Button) v.findViewById(R.id.pro_purchase_button2)).setText(Html.fromHtml("<big>" + getString(R.string.purchase_button_text) + "</big><br><small>" + price + "</small>"));
                    }
                }
                ImageView imgTop = (ImageView) v.findViewById(R.id.top_green_gradient);
                if (imgTop != null) {
                    // Both gradient images are optional in the layout; their filtering is turned
                    // off so the stretched gradient keeps hard pixel edges.
                    imgTop.getDrawable().setFilterBitmap(false);
                }
                ImageView imgBottom = (ImageView) v.findViewById(R.id.bottom_green_gradient);
                if (imgBottom != null) {
                    imgBottom.getDrawable().setFilterBitmap(false);
                }

                ((TextView) v.findViewById(R.id.purchase_title)).setText(app.getPurchaseTitle());
                ((TextView) v.findViewById(R.id.purchase_paragraph1)).setText(app.getPurchaseParagraph1());

                // Sections are only built when the layout has a sections container, and
                // initTitleColor must come after initSections because it colours the rows that
                // initSections added.
                sections = (ViewGroup) v.findViewById(R.id.sections);
                if (sections != null) {
                    initSections(app.getPurchaseSections());
                    initTitleColor(sections, Color.rgb(0xD2, 0xFF, 0xDC));
                }

                return v;
            }
        }, 2, new Runnable() {
            public void run() {
                activity.alert(getString(R.string.error_out_of_memory_unrecoverable));
                return;
            }
        });
    }

    /**
     * A null array adds nothing. Each section adds one IconAndText row and, when it has content, a
     * TextView below it, so sections later count only the IconAndText rows.
     */
    protected void initSections(App.PurchaseSection[] purchasesSections) {

        if (purchasesSections == null) {
            return;
        }
        for (App.PurchaseSection ps : purchasesSections) {
            IconAndText it = new IconAndText(getActivity());
            if (ps.title != null) {
                it.setLabel(ps.title);
            }
            if (ps.extraLabel != null) {
                it.setExtraLabel(ps.extraLabel);
            }
            // An icon id of 0 means the section has no icon.
            if (ps.iconId != 0) {
                it.setIcon(ps.iconId);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
            // The margin is left off the top and put on the sides and bottom, so rows are spaced
            // by their bottom margins alone.
            lp.setMargins(margin,0,margin,margin);
            sections.addView(it,lp);
            if (ps.content != null) {
                TextView tv = new TextView(getActivity());
                tv.setText(ps.content);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.purchase_content_textSize));
                tv.setTextColor(getResources().getColor(R.color.purchase_text_color));
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin2 = getResources().getDimensionPixelSize(R.dimen.large_horizontal_margin);
                lp2.setMargins(margin2,0,margin2,margin2);
                sections.addView(tv,lp2);
            }
        }
    }

    protected void initTitleColor(ViewGroup viewGroup, int colorInit) {

        // Counts the IconAndText children only, because the content TextViews between them take no
        // colour.
        int n = 0;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof IconAndText){
                ++n;
            }
        }

        if (n == 0) {
            return;
        }

        float[] hsv = new float[3];
        Color.colorToHSV(colorInit, hsv);
        float h = 0;
        if(n!= 0) {
            // The hue step is 360 divided by one less than the row count; for 4 rows the step is
            // 120, so the hues are h, h+120, h+240 and h+360, which wraps back to h.
            h = 360.0f/(float)(n-1);
        }
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof IconAndText) {
                // Saturation and value stay those of colorInit, and only the hue moves from one
                // row to the next.
                int val = Color.HSVToColor(hsv);
                ((IconAndText) v).setBackgroundColor(val);
                hsv[0] += h;
                // Hues above 360 are brought back into range; a hue of exactly 360 is kept as it
                // is.
                if (hsv[0] > 360.0f) {
                    hsv[0] -= 360.0f;
                }
            }
        }
    }
}
