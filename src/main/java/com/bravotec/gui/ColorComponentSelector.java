/*
 * Draws a slider background that shows how a shared color would look as one chosen component (an
 * RGB channel, an HSL part or alpha) sweeps from 0 to 1. It also maps the slider's position back
 * into that color. The selector listens to a ColorModel, and every color change recomputes the
 * slider value through getComponentValue and redraws. Moving the slider goes the other way:
 * setValue clamps the value, writes a modified color into the model, and the model calls
 * colorChanged back. setModel must come before setValue, which reads the model directly.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.bravotec.paplib.R;

public class ColorComponentSelector extends DynamicBackgroundSelector implements ColorModelListener
{
    public static final String TAG = ColorComponentSelector.class.toString();

    public enum Component
    {
        RED,
        GREEN,
        BLUE,
        HUE,
        SATURATION,
        LUMINOSITY,
        ALPHA
    }

    protected Component component = Component.LUMINOSITY;
    protected Paint paint = new Paint();
    /**
     * One pixel per step of the component; drawBackground refills it and stretches it over the
     * whole view.
     */
    protected Bitmap backgroundBitmap = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
    protected int[] backgroundPixels = new int[256];
    protected Rect backgroundRect = new Rect(0, 0, 256, 1);
    /**
     * Scratch HSL buffer shared by modifyColor and getComponentValue; each call overwrites it from
     * the current color.
     */
    protected float[] hsl = new float[3];
    protected BitmapShader patternAlphaShader;
    protected ColorModel colorModel;

    public ColorComponentSelector(Context context)
    {
        super(context);
        init(context);
    }

    public ColorComponentSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ColorComponentSelector(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void init(Context context)
    {
        // Checkerboard shown behind the ALPHA gradient so transparency is visible; each
        // constructor calls this after the superclass constructor.
        Bitmap patternBMP = BitmapFactory.decodeResource(getResources(), R.drawable.alpha_background);
        patternAlphaShader = new BitmapShader(patternBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public void setModel(ColorModel model)
    {
        // Detaching first keeps a previous model from still driving this view; the new model must
        // be non-null because it is dereferenced below.
        if (this.colorModel != null)
        {
            this.colorModel.removeListener(this);
        }

        this.colorModel = model;
        model.addListener(this);

        this.value = getComponentValue();
        postInvalidate();
    }

    public void setComponent(Component c)
    {
        this.component = c;
        postInvalidate();
    }

    @Override
    public void colorChanged(int newColor)
    {
        this.value = getComponentValue();
        postInvalidate();
    }

    @Override
    public void drawBackground(Canvas canvas)
    {
        // Without a model the gradient is built from black.
        int baseColor = colorModel == null ? Color.BLACK : colorModel.getColor();
        RectF bg = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

        // For ALPHA the pattern is painted first so the translucent gradient shows the
        // checkerboard through it.
        if (component == Component.ALPHA)
        {
            paint.setShader(patternAlphaShader);
            canvas.drawRect(bg, paint);
        }

        // Without filtering, the 256 samples are scaled to the view width without blending between
        // neighbours.
        paint.setFilterBitmap(false);

        // Pixel i holds the color with the component at i/255, so pixel 0 is 0.0, pixel 255 is 1.0
        // and pixel 128 is about 0.502.
        for (int i = 0; i <= 255; ++i)
        {
            float c = i / 255f;
            backgroundPixels[i] = modifyColor(baseColor, component, c);
        }

        backgroundBitmap.setPixels(backgroundPixels, 0, 256, 0, 0, 256, 1);
        canvas.drawBitmap(backgroundBitmap, backgroundRect, bg, paint);
        // Clears the pattern shader so later draws with this paint are not tiled.
        paint.setShader(null);
    }

    /**
     * Keeps alpha and every other component and replaces just one. RGB and alpha map v to 0–255
     * with rounding (v=0.5 gives 128), hue maps to degrees (v=0.5 gives 180), and saturation and
     * luminosity take v as is.
     */
    public int modifyColor(int baseColor, ColorComponentSelector.Component component, float v)
    {
        int r = Color.red(baseColor);
        int g = Color.green(baseColor);
        int b = Color.blue(baseColor);
        int a = Color.alpha(baseColor);
        AndroidUtils.rgbToHsl(baseColor, hsl);

        switch (component)
        {
            case RED:
                return Color.argb(a, Math.round(v * 255), g, b);
            case GREEN:
                return Color.argb(a, r, Math.round(v * 255), b);
            case BLUE:
                return Color.argb(a, r, g, Math.round(v * 255));
            case HUE:
                hsl[0] = v * 360;
                return AndroidUtils.hslToRgb(hsl, a);
            case SATURATION:
                hsl[1] = v;
                return AndroidUtils.hslToRgb(hsl, a);
            case LUMINOSITY:
                hsl[2] = v;
                return AndroidUtils.hslToRgb(hsl, a);
            case ALPHA:
                return Color.argb(Math.round(v * 255), r, g, b);
            default:
                return baseColor;
        }
    }

    /**
     * Inverse of modifyColor: red 51 gives 0.2, and a hue of 90 degrees gives 0.25.
     */
    public float getComponentValue()
    {
        int c = colorModel == null ? Color.BLACK : colorModel.getColor();
        int r0 = Color.red(c);
        int g0 = Color.green(c);
        int b0 = Color.blue(c);
        int a0 = Color.alpha(c);

        AndroidUtils.rgbToHsl(c, hsl);

        switch (component)
        {
            case RED:
                return r0 / 255f;
            case GREEN:
                return g0 / 255f;
            case BLUE:
                return b0 / 255f;
            case HUE:
                return hsl[0] / 360f;
            case SATURATION:
                return hsl[1];
            case LUMINOSITY:
                return hsl[2];
            case ALPHA:
                return a0 / 255f;
            default:
                return 0;
        }
    }

    @Override
    public void setValue(float value)
    {
        // Keeps the value in [0, 1], so 1.3 becomes 1 and -0.2 becomes 0.
        value = Math.max(0, Math.min(value, 1)); // clip

        // The model is updated first; its listener call recomputes value from the new color, and
        // super.setValue then stores the clamped value.
        colorModel.setColor(modifyColor(colorModel.getColor(), component, value));

        // set the value
        super.setValue(value);
    }
}
