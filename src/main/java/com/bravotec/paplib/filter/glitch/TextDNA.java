/*
 * Paints a grid of random A, T, G and C letters onto a copy of the input image. generateCode seeds
 * a Random with the mode argument, so one mode always gives the same rows, column groups and
 * trailing spaces. eval sizes a static cached asset font from the image height and draws the lines
 * one by one. Drawing goes through a translate, scale and rotate matrix anchored at the image's
 * top-left corner.
 */
package com.bravotec.paplib.filter.glitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.util.Random;

public class TextDNA extends ImageTransform {
    /**
     * Builds a filter on the given source with default arguments: mode 0, a scale of 0.2, no
     * offset and no rotation.
     */
    public static Filter create(Filter source, int color) {
        Filter f = new TextDNA();
        f.setArg("source", source);
        f.setArg("blur", 15f);
        f.setArg("mode", 0);
        f.setArg("color1", color);
        f.setArg("model_x", 0f);
        f.setArg("model_y", 0f);
        f.setArg("model_scale", 0.2f);
        f.setArg("model_angle", 0f);
        return f;
    }

    /**
     * Returns a new mutable ARGB_8888 copy of source with the letters drawn on it. The font is 7%
     * of the image height before scaling.
     */
    @Override
    public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> args, String sha1Children, EvalContext context) throws EvalException {
        float blurRadius = getFloat("blur", args, 0f);
        int color = getInt("color1", args, Color.WHITE);

        float model_x = getFloat("model_x", args, 0f);
        float model_y = getFloat("model_y", args, 0f);
        float model_scale = getFloat("model_scale", args, 1f);
        float model_angle = getFloat("model_angle", args, 0f);

        int mode = getInt("mode", args, 0);

        Bitmap dest = source.copy(Bitmap.Config.ARGB_8888, true);

        float fontSize = 0.07f * ((float) dest.getHeight());

        Matrix matrix;

        matrix = new Matrix();
        // The offset is measured in half image heights from the top-left corner. On a 600 px high
        // image, model_y -1 moves the origin up 300 px.
        matrix.preTranslate(model_x * dest.getHeight() / 2F,
                model_y * dest.getHeight() / 2F);

        // --- DNA-SPECIFIC ---
        float type_height;
        Canvas canvas;
        Paint textPaint;

        canvas = new Canvas(dest);
        textPaint = new Paint();

        // Because the calls are pre-concatenated, text points are rotated first, then scaled, then
        // translated.
        matrix.preScale(model_scale, model_scale);
        // model_angle is in radians and is converted to degrees. A positive value turns the text
        // clockwise on the y-down canvas.
        matrix.preRotate((float) (model_angle * 180F / Math.PI));
        canvas.setMatrix(matrix);

        String code = generateCode(mode);

        textPaint.setColor(color);
        textPaint.setTextSize(fontSize);
        Typeface typeface = getFont(context.context);
        textPaint.setTypeface(typeface);
        textPaint.setAntiAlias(!context.preview);
        // The text size is reused as line spacing, so line i's baseline sits at i times the font
        // size, with the first baseline on the origin.
        type_height = textPaint.getTextSize();

        String[] codeLines = code.split("\n");

        for (int i=0; i<codeLines.length; i++) {
            canvas.drawText(codeLines[i], 0, type_height * i, textPaint);
        }

        return dest;
    }

    /**
     * Uses the same grid recipe as the alien column generator, with the same draw order, but with
     * four fixed letters.
     */
    public String generateCode(int mode) {

        Random random = new Random(mode);
        int rows, columns, columnsOfBreakingSpaces, pow;
        // Both factors are 1..15, giving 1..225 rows.
        rows = (1 + random.nextInt(15)) * (1 + random.nextInt(15));

        //columns is 4~64 and is a power of 2 to ensure whole splits
        pow = 2 + random.nextInt(5);

        columns = (int) Math.pow(2, pow);
        // The exponent is drawn from 0..pow-2, so groups hold between 4 and columns letters. For
        // example, 32 columns can split into groups of 32, 16, 8 or 4.
        columnsOfBreakingSpaces = columns / ((int) Math.pow(2.0, random.nextInt(Math.max(1, pow - 1))));
        // Limits the grid to 5000 letters. 200 rows of 32 columns become 5000/32 = 156 rows.
        if (rows * columns > 5000) //Fix overlaps
            rows = (int)Math.floor(5000 / columns);

        StringBuffer res = new StringBuffer((columns + 20) * rows);
        for (int r = 0; r < rows; r++) {
            int breakingSpaces = 0;
            for (int c = 0; c < columns; c++) {
                // nextInt(4) yields 0..3, so each letter is equally likely and the default label
                // only covers 3.
                int rnd = random.nextInt(4);
                char token;
                switch (rnd) {
                    case 0:
                        token = 'A';
                        break;
                    case 1:
                        token = 'T';
                        break;
                    case 2:
                        token = 'G';
                        break;
                    default:
                        token = 'C';
                        break;
                }
                res.append(token);

                breakingSpaces++;
                // A space follows every complete group, including the last one in a row, so rows
                // end with a space before the newline.
                if(breakingSpaces == columnsOfBreakingSpaces) {
                    res.append(" ");
                    breakingSpaces = 0;
                }
            }
            res.append("\n");
        }
        return res.toString();
    }

    @Override
    public Filter copy() {
        // A fresh instance is filled by the inherited copyChildren.
        TextDNA cp = new TextDNA();
        copyChildren(cp);
        return cp;
    }

    // embedded typeface
    public static Typeface font;

    /**
     * Loads the asset once through the application context and keeps it in a static field shared
     * by every instance.
     */
    public Typeface getFont(Context context) {
        if (font == null) {
            // cache as static, to share between filters
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/VCR_OSD_MONO.ttf");
        }
        return font;
    }

    /**
     * Identifier string this filter reports through getName.
     */
    @Override
    public String getName() {
        return "glitch_text_dna";
    }
}
