/*
 * Compound color picker that inflates its layout into itself and offers a swatch grid, RGB sliders
 * and HSL sliders, switched by three toggle buttons. All sliders and the grid share one
 * DefaultColorModel: a grid pick sets the model's color, and each model change reselects the grid
 * swatch and refreshes the numeric labels on the UI thread. The context must be an Activity, since
 * it is cast to one for inflating and for UI-thread posts.
 */
package com.bravotec.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravotec.paplib.R;

public class MultiModeColorSelector extends FrameLayout {

    private static final String TAG = MultiModeColorSelector.class.toString();


    public MultiModeColorSelector(Context context) {
        super(context);
        init(context);
    }

    public MultiModeColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiModeColorSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Starts at black; shared by every component selector and returned by getColorModel().
     */
    DefaultColorModel colorModel = new DefaultColorModel(Color.BLACK);

    protected View rootView;

    protected ToggleButton gridButton, rgbButton, hslButton;
    protected SelectableColorGrid gridContainer;
    protected View rgbContainer, hslContainer;
    protected ColorComponentSelector redSelector, greenSelector, blueSelector, hueSelector, saturationSelector, luminositySelector, alphaSelector, alphaSelector2;

    protected TextView redValue, greenValue, blueValue, hueValue, saturationValue, luminosityValue, alphaValue, alpha2Value;
    protected View alphaLine, alphaLine2;

    boolean showAlpha = false;

    /**
     * Called from each constructor; relies on the ids of the color_selector layout.
     */
    public void init(Context context) {

        rootView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.color_selector, this);

        gridContainer = (SelectableColorGrid) rootView.findViewById(R.id.container_grid);
        gridContainer.addListener(new SelectableColorGrid.DefaultListener() {
            public void colorChanged(int color) {
                colorModel.setColor(color);
            }
        });

        rgbContainer = rootView.findViewById(R.id.container_rgb);
        hslContainer = rootView.findViewById(R.id.container_hsl);

        gridButton = (ToggleButton) rootView.findViewById(R.id.grid_button);
        gridButton.setOnClickListener(new ShowListener(gridContainer));
        rgbButton = (ToggleButton) rootView.findViewById(R.id.rgb_button);
        rgbButton.setOnClickListener(new ShowListener(rgbContainer));
        hslButton = (ToggleButton) rootView.findViewById(R.id.hsl_button);
        hslButton.setOnClickListener(new ShowListener(hslContainer));


        initComponentSelector(R.id.color_selector_red_selector, ColorComponentSelector.Component.RED);
        initComponentSelector(R.id.color_selector_green_selector, ColorComponentSelector.Component.GREEN);
        initComponentSelector(R.id.color_selector_blue_selector, ColorComponentSelector.Component.BLUE);
        initComponentSelector(R.id.color_selector_hue_selector, ColorComponentSelector.Component.HUE);
        initComponentSelector(R.id.color_selector_saturation_selector, ColorComponentSelector.Component.SATURATION);
        initComponentSelector(R.id.color_selector_luminosity_selector, ColorComponentSelector.Component.LUMINOSITY);
        initComponentSelector(R.id.color_selector_alpha_selector, ColorComponentSelector.Component.ALPHA);

        // Both alpha selectors edit the ALPHA component of the same model.
        redSelector = initComponentSelector(R.id.color_selector_red_selector, ColorComponentSelector.Component.RED);
        greenSelector = initComponentSelector(R.id.color_selector_green_selector, ColorComponentSelector.Component.GREEN);
        blueSelector = initComponentSelector(R.id.color_selector_blue_selector, ColorComponentSelector.Component.BLUE);
        hueSelector = initComponentSelector(R.id.color_selector_hue_selector, ColorComponentSelector.Component.HUE);
        saturationSelector = initComponentSelector(R.id.color_selector_saturation_selector, ColorComponentSelector.Component.SATURATION);
        luminositySelector = initComponentSelector(R.id.color_selector_luminosity_selector, ColorComponentSelector.Component.LUMINOSITY);
        alphaSelector = initComponentSelector(R.id.color_selector_alpha_selector, ColorComponentSelector.Component.ALPHA);
        alphaSelector2 = initComponentSelector(R.id.color_selector_alpha2_selector, ColorComponentSelector.Component.ALPHA);

        redValue = (TextView) rootView.findViewById(R.id.color_selector_red_value);
        greenValue = (TextView) rootView.findViewById(R.id.color_selector_green_value);
        blueValue = (TextView) rootView.findViewById(R.id.color_selector_blue_value);
        hueValue = (TextView) rootView.findViewById(R.id.color_selector_hue_value);
        saturationValue = (TextView) rootView.findViewById(R.id.color_selector_saturation_value);
        luminosityValue = (TextView) rootView.findViewById(R.id.color_selector_luminosity_value);
        alphaValue = (TextView) rootView.findViewById(R.id.color_selector_alpha_value);
        alpha2Value = (TextView) rootView.findViewById(R.id.color_selector_alpha2_value);

        alphaLine = rootView.findViewById(R.id.alpha_line);
        alphaLine2 = rootView.findViewById(R.id.alpha_line2);

        // Marks the grid button as the selected mode; panel visibility stays as the layout defines
        // it until a button is clicked.
        gridButton.setChecked(true);

        // Fills the labels once for the starting color; the listener below repeats this after
        // every later change.
        syncCurrentColor();

        colorModel.addListener(new ColorModelListener() {
            public void colorChanged(int color) {
                gridContainer.selectColor(color);
                syncCurrentColor();
            }
        });
    }

    /**
     * Posted to the UI thread so any thread may call it. Red, green and blue show the value times
     * 255, hue times 360, the rest times 100, rounded; e.g. 0.5 shows as 128, 180 and 50.
     */
    public void syncCurrentColor() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                redValue.setText("" + Math.round(redSelector.getComponentValue() * 255f));
                greenValue.setText("" + Math.round(greenSelector.getComponentValue() * 255f));
                blueValue.setText("" + Math.round(blueSelector.getComponentValue() * 255f));
                hueValue.setText("" + Math.round(hueSelector.getComponentValue() * 360f));
                saturationValue.setText("" + Math.round(saturationSelector.getComponentValue() * 100f));
                luminosityValue.setText("" + Math.round(luminositySelector.getComponentValue() * 100f));
                alphaValue.setText("" + Math.round(alphaSelector.getComponentValue() * 100f));
                alpha2Value.setText("" + Math.round(alphaSelector2.getComponentValue() * 100f));
            }
        });
    }


    /**
     * Returns true whatever the superclass did, so this view claims each touch stream reaching it
     * instead of passing it to its parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        return true;
    }

    protected ColorComponentSelector initComponentSelector(int resid, ColorComponentSelector.Component c) {
        ColorComponentSelector s = (ColorComponentSelector) rootView.findViewById(resid);
        s.setComponent(c);
        s.setModel(colorModel);
        return s;
    }

    public DefaultColorModel getColorModel() {
        return colorModel;
    }

    /**
     * Makes the buttons one exclusive group: the clicked one is rechecked even if its own toggle
     * just cleared it, the others are cleared, and only the bound panel stays visible while the
     * rest are GONE.
     */
    public class ShowListener implements OnClickListener {

        View shown;

        public ShowListener(View shown) {
            this.shown = shown;
        }

        public void onClick(View v) {
            gridButton.setChecked(v == gridButton);
            rgbButton.setChecked(v == rgbButton);
            hslButton.setChecked(v == hslButton);
            gridContainer.setVisibility(shown == gridContainer ? VISIBLE : GONE);
            rgbContainer.setVisibility(shown == rgbContainer ? VISIBLE : GONE);
            hslContainer.setVisibility(shown == hslContainer ? VISIBLE : GONE);
        }
    }

    /**
     * Shows or hides both alpha rows together, then requests a redraw.
     */
    public void setShowAlpha(boolean shown) {
        showAlpha = shown;
        alphaLine.setVisibility(shown ? View.VISIBLE : View.GONE);
        alphaLine2.setVisibility(shown ? View.VISIBLE : View.GONE);
        postInvalidate();
    }

}
