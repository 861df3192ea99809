/*
 * Draws the text argument over a copy of the source image, one canvas line for each
 * newline-separated part. The text uses a font loaded once from the app's assets, at 7% of the
 * image height, and each line sits one text size below the last. A matrix built from model_x,
 * model_y, model_scale and model_angle places the block. create returns a preset instance with
 * small, centred-origin settings.
 */
package com.bravotec.paplib.filter.glitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;

/**
 * Draws multi-line text over the source image.
 */
public class Text extends ImageTransform {

    public Text() {
    }
    /**
     * Static cache shared by every instance and filled on first use by getFont, so the asset is
     * read only once per process.
     */
    public static Typeface font;

    @Override
    public String getName() {
        return "glitch_text";
    }

    @Override
    public Bitmap eval(Task task, Bitmap src, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String sha1Children, EvalContext evalContext) throws EvalException {
        final float blur = getFloat("blur", children, 0.0f);

        final int color = getInt("color1", children, 0xFFFFFFFF);

        final float ox = getFloat("model_x", children, 0f);
        final float oy = getFloat("model_y", children, 0f);
        final float os = getFloat("model_scale", children, 1f);
        final float or = getFloat("model_angle", children, 0f);

        // Drawing happens on a mutable ARGB copy, leaving the source bitmap untouched.
        Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
        float fontSize = src.getHeight() * 0.07f;

        Matrix m = new Matrix();

        final float W = b.getWidth();
        final float H = b.getHeight();

        // Pre-concatenation applies the operations to points in reverse: rotate, then scale, then
        // translate. Offsets are in half-heights, so model_x 1 on a 1000-pixel-tall image moves
        // the text 500 px right.
        m.preTranslate(ox * H / 2f, oy * H / 2f);
        m.preScale(os, os);
        // The angle is taken in radians and converted to degrees: π/2 becomes 90.
        m.preRotate((float) (or * 180 / Math.PI));

        // Do painting
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint();

        canvas.setMatrix(m);

        String theString = getString("text", children, "");

        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTypeface(getFont(evalContext.context));
        final float ty = paint.getTextSize();

        // String.split drops trailing empty strings, so trailing newlines add no lines. An empty
        // text gives a single empty line, which draws nothing.
        final String[] lines= theString.split("\n");
        for(int i = 0; i < lines.length; ++i)
            canvas.drawText(lines[i], 0f, ty * i, paint);

        return b;
    }

    @Override
    public Filter copy() {
        Text cpy = new Text();
        copyChildren(cpy);
        return cpy;
    }

    public Typeface getFont(Context context) {
        // Uses the application context so the cached Typeface is not tied to the context of a
        // single call.
        if(font == null)
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/VCR_OSD_MONO.ttf");
        return font;
    }

    public static Filter create(Filter src, String txt, int color) {
        final Filter text = new Text();
        text.setArg("source", src);
        text.setArg("text", txt);
        text.setArg("blur", 15f);
        text.setArg("color1", color);
        text.setArg("model_x", 0f);
        text.setArg("model_y", 0f);
        // Scale 0.2 draws the text at one fifth of its base size, about 1.4% of the image height.
        text.setArg("model_scale", 0.2f);
        text.setArg("model_angle", 0f);
        return text;
    }
}
