/*
 * Paints a grid of random base 2, 16 or 10 digits onto a copy of the input image using the system
 * monospace typeface. generateCode seeds a Random with the mode argument and draws rows, column
 * count, grouping and radix in that order, so each mode yields one fixed text. eval draws that
 * text centered through a StaticLayout on Android M and later. Before M it draws line by line from
 * the top-left corner.
 */
package com.bravotec.paplib.filter.glitch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;
import java.util.Random;

public class TextNumbers extends ImageTransform {
    /**
     * Builds a filter on the given source with default arguments: mode 0, a scale of 0.2, no
     * offset and no rotation.
     */
    public static Filter create(Filter source, int color) {
        Filter f = new TextNumbers();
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
     * Returns a new mutable ARGB_8888 copy of source with the digits drawn on it.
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

        // The font is 7% of the image height. A 1200 px high image gives 84 px before model_scale.
        float fontSize = 0.07f * ((float) dest.getHeight());

        Matrix matrix;
        Canvas canvas = new Canvas(dest);

        String code = generateCode(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // multiline support
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(color);
            textPaint.setTextSize(fontSize);
            // Monospace glyphs share one width, so equal-length groups line up as columns across
            // rows.
            Typeface typeface = Typeface.MONOSPACE;
            textPaint.setTypeface(typeface);
            textPaint.setAntiAlias(!context.preview);

            // The layout is 10000 px wide, and sl.getWidth() returns that width. The later shift
            // of minus half of it puts each centered line's middle on the origin.
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(code, 0, code.length(), textPaint, 10000);
            builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
            StaticLayout sl = builder.build();

            matrix = new Matrix();

            float centerX = dest.getWidth()/2.0f;
            float centerY = dest.getHeight()/2.0f;

            // offsets are relative to the image height, around the image center
            matrix.preTranslate(model_x * dest.getHeight() / 2.0f + centerX, model_y * dest.getHeight() / 2.0f + centerY);
            // Pre-concatenation applies the steps to text in reverse: centering shift, rotation,
            // scale, then the move to the image center plus the height-relative offset.
            matrix.preScale(model_scale, model_scale);
            // Radians become degrees. Negating the angle makes a positive value turn the text
            // counterclockwise.
            matrix.preRotate((float) (-model_angle * 180F / Math.PI));
            // center the text block on the transform origin
            matrix.preTranslate(-(float) sl.getWidth() / 2f, -(float) sl.getHeight() / 2f);

            canvas.setMatrix(matrix);
            sl.draw(canvas);
        } else {
            // simple
            Paint textPaint = new Paint();
            textPaint.setColor(color);
            textPaint.setTextSize(fontSize);
            Typeface typeface = Typeface.MONOSPACE;
            textPaint.setTypeface(typeface);
            textPaint.setAntiAlias(!context.preview);

            // Text size doubles as line spacing for the per-line drawText calls below.
            float type_height = textPaint.getTextSize();

            String[] codeLines = code.split("\n");

            matrix = new Matrix();
            // In this branch the origin is the top-left corner plus the offset, and the block is
            // not centered. A positive angle turns it clockwise.
            matrix.preTranslate(model_x * dest.getHeight() / 2F,
                    model_y * dest.getHeight() / 2F);
            matrix.preScale(model_scale, model_scale);
            matrix.preRotate((float) (model_angle * 180F / Math.PI));

            canvas.setMatrix(matrix);

            for (int i=0; i<codeLines.length; i++) {
                // The first line's baseline sits on the origin, so its glyphs extend above it.
                canvas.drawText(codeLines[i], 0, type_height * i, textPaint);
            }
        }

        return dest;
    }

    public String generateCode(int seed) {
        Random random = new Random(seed);
        int rows, columns, columnsOfBreakingSpaces, pow;
        rows = (1 + random.nextInt ( 15 )) * (1 + random.nextInt ( 15 ));

        //columns is 4~64 and is a power of 2 to ensure whole splits
        pow = 2 + random.nextInt(5);

        columns = (int)Math.pow(2, pow);
        // The exponent is drawn from 0..pow-2, so groups hold between 4 and columns digits.
        columnsOfBreakingSpaces = columns / ((int)Math.pow(2.0, random.nextInt(Math.max(1, pow - 1))));

        int radix = 10;
        // nextInt(3) yields only 0..2, so the initial 10 is always replaced. This draw comes
        // before the digit draws, so moving it changes the text every seed produces.
        switch (random.nextInt(3)) {
            case 0:
                radix = 2;
                break;
            case 1:
                radix = 16;
                break;
            case 2:
                radix = 10;
                break;
        }

        // Limits the grid to 5000 digits. 150 rows of 64 columns become 5000/64 = 78 rows.
        if (rows * columns > 5000) //Fix overlaps
            rows = (int) Math.floor(5000 / columns);

        StringBuffer res = new StringBuffer((columns + 20) * rows);
        for (int r = 0; r < rows; r++) {
            int breakingSpaces = 0;
            for (int c = 0; c < columns; c++) {
                // num is below radix, so each cell is one character: 0 or 1 in binary, 0 to 9 in
                // decimal, or 0 to f in lowercase hex.
                int num = random.nextInt(radix);
                switch (radix) {
                    case 2:
                        res.append(Integer.toBinaryString(num));
                        break;
                    case 16:
                        res.append(Integer.toHexString(num));
                        break;
                    case 10:
                    default:
                        res.append(Integer.toString(num));
                        break;
                }
                breakingSpaces++;
                // A space follows every complete group, including the last in a row, before the
                // newline.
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
        TextNumbers cp = new TextNumbers();
        copyChildren(cp);
        return cp;
    }

    /**
     * Identifier string this filter reports through getName.
     */
    @Override
    public String getName() {
        return "glitch_text_numbers";
    }
}
