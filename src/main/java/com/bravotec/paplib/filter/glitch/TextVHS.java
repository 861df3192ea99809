/*
 * Draws a camcorder-style on-screen display over a copy of the source image: a clock and date near
 * the lower-left corner, and a PAUSE or PLAY label with its icon near the upper-left corner.
 * create fills in default arguments. eval reads those arguments, picks the overlays from the mode
 * number, and draws each overlay through its own transform built from the shared model offset,
 * scale and angle. The typeface is loaded once and kept in a static field shared by every
 * instance.
 */
package com.bravotec.paplib.filter.glitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TextVHS extends ImageTransform {

    /**
     * Filled on the first call to getFont and reused by later evaluations across all instances.
     */
    public static Typeface font;

    /**
     * Both formats use the platform's default locale. The first gives the AM/PM marker followed by
     * a 12-hour time, the second gives month, day and year, and both are shared by every instance.
     */
    public static SimpleDateFormat hourAMPM = new SimpleDateFormat("aa hh:mm");
    public static SimpleDateFormat date = new SimpleDateFormat("MMM dd yyyy");

    /**
     * mode is not set here, so eval falls back to 0, which draws only the clock and date.
     */
    public static Filter create(Filter source) {
        Filter filter = new TextVHS();
        filter.setArg("source", source);
        filter.setArg("blur", 15f);
        filter.setArg("color1", Color.YELLOW);
        filter.setArg("model_x", 0f);
        filter.setArg("model_y", 0f);
        filter.setArg("model_scale", 1f);
        filter.setArg("model_angle", 0f);
        return filter;
    }

    @Override
    public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String sha1Children, EvalContext context) throws EvalException {
        float blur = getFloat("blur", children, 0f);
        int color = getInt("color1", children, Color.WHITE);

        float modelX = getFloat("model_x", children, 0f);
        float modelY = getFloat("model_y", children, 0f);
        float modelScale = getFloat("model_scale", children, 1f);
        float modelAngle = getFloat("model_angle", children, 0);
        int mode = getInt("mode", children, 0);

        // A mutable ARGB_8888 copy lets the canvas draw without altering the source bitmap.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888,true);
        float scale = 0.07f;
        // All glyph sizes and offsets are multiples of this value: a 1000-pixel-tall image gives
        // 70-pixel text.
        float size = source.getHeight() * scale;

        // matrix for scale / rotations / translations
        Matrix matrix = new Matrix();

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(color);
        paint.setTypeface(getFont(context.context));
        if (blur > 0) {
            // The blur radius grows with text size: the default blur of 15 on that 1000-pixel
            // image gives 15 × 70 × 0.001 = 1.05 pixels.
            paint.setMaskFilter(new BlurMaskFilter( blur * size * 0.001f , BlurMaskFilter.Blur.NORMAL));
        }

        paint.setTextSize(size);

        // mode selects which overlays are drawn: time, and either pause or play
        final int pos = ((mode % 5) + 1);
        // For a non-negative mode, pos runs from 1 to 5. Mode 0 draws the time only, 1 pause, 2
        // time and pause, 3 play, and 4 time and play. For example, mode 4 gives pos 5, which is
        // odd so the time is drawn, and 5/2 = 2 selects play.
        final boolean drawTime  = ((pos % 2) == 1);
        final boolean drawPause = ((pos/2) % 3) == 1;
        final boolean drawPlay  = ((pos/2) % 3) == 2;

        if (drawTime) {
            canvas.save();

            matrix.reset();
            // Each step is pre-concatenated, so points are rotated first, then scaled, then
            // shifted by the model offset, and finally moved to the anchor one text size in from
            // the left and 0.75 sizes above the bottom.
            matrix.preTranslate(size, source.getHeight() - size * 0.75f);
            // Both offsets scale by half the image height, so a model_x of 1 shifts the overlay
            // right by half the height, not half the width.
            matrix.preTranslate( modelX * height/2f, modelY * height /2f );
            matrix.preScale(modelScale, modelScale);
            // model_angle is given in radians, while Matrix takes degrees.
            matrix.preRotate((float)(modelAngle * 180f / Math.PI));

            Date currentTime = new Date();
            // setMatrix replaces the canvas matrix, so the save/restore pair keeps one overlay's
            // transform from carrying into the next.
            canvas.setMatrix(matrix);
            // Two lines straddle the anchor: the time sits half a size above it and the date half
            // a size below.
            canvas.drawText(hourAMPM.format(currentTime), 0, -size/2, paint);
            canvas.drawText(date.format(currentTime), 0, size/2, paint);

            canvas.restore();
        }


        if (drawPause) {
            canvas.save();

            matrix.reset();
            // Anchored one text size in from the top and left edges, with the label's baseline on
            // the anchor, so the word extends upward from there.
            matrix.preTranslate(size, size);
            matrix.preTranslate( modelX * height/2f, modelY * height /2f );
            matrix.preScale(modelScale, modelScale);
            matrix.preRotate((float)(modelAngle * 180f / Math.PI));

            Date currentTime = new Date();
            canvas.setMatrix(matrix);
            canvas.drawText("PAUSE", 0, 0, paint);
            // Two narrow bars sit to the right of the word, each 0.15 sizes wide with a 0.1-size
            // gap between them.
            canvas.drawRect(3.3f * size, -size * 0.05f, 3.45f * size , - size * 0.75f, paint);
            canvas.drawRect(3.55f * size, -size * 0.05f, 3.7f * size, - size * 0.75f, paint);

            canvas.restore();

        } else if (drawPlay) {
            canvas.save();

            matrix.reset();
            matrix.preTranslate(size, size);
            matrix.preTranslate( modelX * height/2f, modelY * height /2f );
            matrix.preScale(modelScale, modelScale);
            matrix.preRotate((float)(modelAngle * 180f / Math.PI));

            Date currentTime = new Date();
            canvas.setMatrix(matrix);
            canvas.drawText("PLAY", 0, 0, paint);

            // A triangle after the word: its vertical edge is at 2.75 sizes and its tip 0.4 sizes
            // further right, at the midpoint of that edge's height.
            Path triangle = new Path();
            triangle.moveTo(2.75f * size , -size * 0.05f);
            triangle.lineTo(2.75f * size , -size * 0.75f);
            triangle.lineTo(3.15f * size , -size * 0.40f);
            triangle.close();
            canvas.drawPath(triangle, paint);
            canvas.restore();

        }

        return bitmap;
    }

    @Override
    public Filter copy() {
        TextVHS copy = new TextVHS();
        copyChildren(copy);
        return copy;
    }

    public Typeface getFont(Context context) {
        if (font == null) {
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(),"fonts/VCR_OSD_MONO.ttf");
        }
        return font;
    }

    @Override
    public String getName() {
        return "vhs_text";
    }

}
