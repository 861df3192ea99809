/*
 * Stamps a block of text onto a copy of the input image, with the text picked deterministically
 * from the integer "mode" argument. generateCode first looks the mode up in PREDEF. Otherwise it
 * seeds a Random with the mode and picks one of three generators: column blocks, dense filler or
 * sparse runs. getFont makes a second, separately seeded choice among three asset typefaces that
 * are cached in static fields. eval reads color, offset, scale and angle from the argument map,
 * sizes the font from the image height and draws the text through a Canvas matrix. It uses
 * StaticLayout on Android M and later and per-line drawText before that.
 */
package com.bravotec.paplib.filter.glitch;

import android.content.Context;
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

public class TextAlien extends ImageTransform {

    /**
     * Fixed texts keyed by mode. A mode found here skips the random generators in generateCode and
     * always gets font A in getFont. Embedded line breaks become separate drawn lines in both eval
     * branches.
     */
    public static HashMap<Integer, String> PREDEF = new HashMap<>();

    static {
        PREDEF.put(10, "Are you human?");
        PREDEF.put(20, "We come in peace");
        PREDEF.put(30, "Goto 10");
        PREDEF.put(39, "Albedo 0.39");
        PREDEF.put(40, "I love Glitch Lab");
        PREDEF.put(163, "I must not fear. Fear is the mind-killer.\n" +
                "Fear is the little-death that brings total obliteration.\n" +
                "I will face my fear. I will permit it to pass over me\n" +
                "and through me. And when it has gone past I will turn\n" +
                "the inner eye to see its path. Where the fear has gone\n" +
                "there will be nothing. Only I will remain.");
        PREDEF.put(314, "3.14159265358979323846264338327950\n" +
                "2884197169399375105820974944592307\n" +
                "8164062862089986280348253421170679\n" +
                "8214808651328230664709384460955058\n" +
                "2231725359408128481117450284102701\n" +
                "9385211055596446229489549303819644");
        PREDEF.put(555, "He who controls the spice\n" +
                "controls the universe.");
        PREDEF.put(666, "Here is Wisdom, Let him that hath\n" +
                "understanding count the number of the beast");
        PREDEF.put(999, "Every possible thing\n" +
                "that can happen or will happen\n" +
                "has already happened somewhere");
        PREDEF.put(1000, "ET phone home");
        PREDEF.put(1111, "Fear is the path to the dark side.\n" +
                "Fear leads to anger.\n" +
                "Anger leads to hate.\n" +
                "Hate leads to suffering.");
        PREDEF.put(1333, "Ship will autodestruct\n" +
                "in 3 minutes");
        PREDEF.put(1337, "1337");
        PREDEF.put(2019, "I've seen things\n" +
                "you people wouldn't believe");
        PREDEF.put(3000, "They walk among us");
    }

    /**
     * Builds a filter on the given source with default arguments. Mode 0 is not a PREDEF key, so
     * the text comes from the Random(0) path. Scale is 0.5, with no offset and no rotation.
     */
    public static Filter create(Filter source, int color) {
        Filter f = new TextAlien();
        f.setArg("source", source);
        f.setArg("blur", 15f);
        f.setArg("mode", 0);
        f.setArg("color1", color);
        f.setArg("model_x", 0f);
        f.setArg("model_y", 0f);
        f.setArg("model_scale", 0.5f);
        f.setArg("model_angle", 0f);
        return f;
    }

    /**
     * Returns a new mutable ARGB_8888 copy of source with the text painted on it, so the input
     * bitmap is not drawn on.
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

        // Font size is 7% of the image height. For an 800 px high image that is 56 px, before
        // model_scale shrinks or enlarges it through the matrix.
        float fontSize = 0.07f * ((float) dest.getHeight());

        Matrix matrix;
        Canvas canvas = new Canvas(dest);

        // Seeding from mode means the same mode always produces the same text.
        String code = generateCode(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // multiline support
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(color);
            textPaint.setTextSize(fontSize);
            textPaint.setTypeface(getFont(context.context, mode));
            textPaint.setAntiAlias(!context.preview);

            // sl.getWidth() reports this 10000 px layout width. ALIGN_CENTER puts each line's
            // middle at x 5000, which the later shift of minus half the width moves onto the
            // transform origin. Text wider than 10000 px wraps onto further lines.
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(code, 0, code.length(), textPaint, 10000);
            builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
            StaticLayout sl = builder.build();

            matrix = new Matrix();
            float centerX = dest.getWidth()/2.0f;
            float centerY = dest.getHeight()/2.0f;

            // offsets are relative to the image height, around the image center
            matrix.preTranslate(model_x * dest.getHeight() / 2.0f + centerX, model_y * dest.getHeight() / 2.0f + centerY);
            // Pre-concatenated steps apply to text points in reverse order. A point is shifted by
            // half the layout size, then rotated, then scaled, then moved to the image center plus
            // offset. For example, on a 1000x800 image with model_x 0.5, the origin lands at (500
            // + 0.5*400, 400) = (700, 400).
            matrix.preScale(model_scale, model_scale);
            // model_angle is in radians and is turned into degrees. Negating it makes a positive
            // angle turn the text counterclockwise on Android's y-down canvas.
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
            textPaint.setTypeface(getFont(context.context, mode));
            textPaint.setAntiAlias(!context.preview);

            // The text size doubles as line spacing, so line i's baseline sits at i times the font
            // size.
            float type_height = textPaint.getTextSize();

            String[] codeLines = code.split("\n");

            matrix = new Matrix();
            // In this branch the origin is the image's top-left corner plus the height-relative
            // offset, and the text block is not centered on it.
            matrix.preTranslate(model_x * dest.getHeight() / 2F,
                    model_y * dest.getHeight() / 2F);
            matrix.preScale(model_scale, model_scale);
            // Here the angle is used without negation, so a positive value turns the text
            // clockwise.
            matrix.preRotate((float) (model_angle * 180F / Math.PI));

            canvas.setMatrix(matrix);

            for (int i=0; i<codeLines.length; i++) {
                // Every line starts at x 0, and the first baseline lies on the origin, so the
                // first line's glyphs rise above it.
                canvas.drawText(codeLines[i], 0, type_height * i, textPaint);
            }
        }

        return dest;
    }

    /**
     * nextInt(5) yields 0..4. Columns and dense filler each take one value, and sparse text takes
     * the remaining three.
     */
    public String generateCode(int seed) {
        String code = PREDEF.get(seed);
        if (code != null) return code;

        Random random = new Random(seed);
        int mode = random.nextInt(5);
        switch (mode) {
            case 0:
                // Columns
                return getColumns(random);
            case 1:
                // Text filling
                return getDense(random);
            default:
                // Sparse text distribution
                return getSparse(random);
        }
    }

    /**
     * The length is drawn from 0..4999, so the result can be empty. The token has exactly 69
     * characters, matching the nextInt bound, so every character is equally likely.
     */
    private String getDense(Random random) {
        int len = random.nextInt(5000);
        StringBuffer code = new StringBuffer(len);
        for (int i = 0; i<len; i++) {
            String token = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.?!:;+-";
            code.append(token.charAt(random.nextInt(69)));
        }
        return code.toString();
    }

    /**
     * no_more_spaces true means spaces are being emitted. Each step updates the state before
     * appending, so even the first character may be a letter.
     */
    private String getSparse(Random random) {
        int len = random.nextInt(5000);
        StringBuffer code = new StringBuffer(len);
        boolean no_more_spaces = true;
        // Sum of five draws gives 0..45; it is kept at least 1 as a nextInt bound.
        int spc_amount = Math.max(1, random.nextInt(10)+random.nextInt(10)+random.nextInt(10)+random.nextInt(10)+random.nextInt(10));
        for (int i = 0; i<len; i++) {
            if (no_more_spaces) {
                // While in spaces, the run ends with chance 1/spc_amount, giving space runs that
                // average spc_amount long. With spc_amount 1, nextInt(1) is always 0, so every
                // space step switches to letters.
                if ( random.nextInt(spc_amount) == 0)
                    no_more_spaces = false;

                // occasionally pick a new space run length
                if ((random.nextInt(spc_amount*spc_amount) == 0)) {
                    spc_amount = Math.max(1, random.nextInt(10)+random.nextInt(10)+random.nextInt(10)+random.nextInt(10)+random.nextInt(10));
                }
            }
            else {
                // Letter runs end with chance 1/2 per step, so they average about two characters.
                if ( random.nextInt(2) == 0)
                    no_more_spaces = true;
            }
            if (!no_more_spaces)
                code.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.?!:;+-".charAt(random.nextInt(69)));

            else
                code.append(" ");
        }

        return code.toString();
    }

    /**
     * Builds rows of random tokens split into equal groups by spaces, with one newline per row.
     */
    private String getColumns(Random random) {
        int rows, columns, columnsOfBreakingSpaces, pow;
        // Each factor is 1..15, so rows is 1..225.
        rows = (1 + random.nextInt ( 15 )) * (1 + random.nextInt ( 15 ));

        //columns is 4~64 and is a power of 2 to ensure whole splits
        pow = 2 + random.nextInt(5);

        columns = (int)Math.pow(2, pow);
        // The exponent is drawn from 0..pow-2, so groups are columns divided by 1 up to columns/4,
        // never below 4 characters. For example, pow 4 gives 16 columns grouped as 16, 8 or 4.
        columnsOfBreakingSpaces = columns / ((int)Math.pow(2.0, random.nextInt(Math.max(1, pow - 1))));
        String token = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.?!:;+-";
        char[] spaceToken = {' '};
        // The cap keeps the grid at or below 5000 cells using integer division. 225 rows of 64
        // columns become 5000/64 = 78 rows.
        if(rows * columns > 5000) //Fix overlaps
            rows = (int)Math.floor(5000 / columns);

        StringBuffer res = new StringBuffer((columns + 20) * rows);
        for (int r = 0; r < rows; r++) {
            int breakingSpaces = 0;
            for (int c = 0; c < columns; c++) {
                res.append(token.charAt(random.nextInt(69)));
                breakingSpaces++;
                // A space follows each full group, including the last group of a row, so every row
                // ends with a space before its newline.
                if(breakingSpaces == columnsOfBreakingSpaces) {
                    res.append(spaceToken);
                    breakingSpaces = 0;
                }
            }
            res.append("\n");
        }
        return res.toString();
    }

    /**
     * A fresh instance is filled by the inherited copyChildren. No per-instance fields exist here
     * to carry over.
     */
    @Override
    public Filter copy() {
        TextAlien cp = new TextAlien();
        copyChildren(cp);
        return cp;
    }

    // embedded typeface
    public static Typeface fontA;
    public static Typeface fontB;
    public static Typeface fontC;

    /**
     * Each font getter loads its asset once through the application context and then returns the
     * static copy shared by all instances.
     */
    private Typeface getFontA(Context context) {
        if (fontA == null) {
            // cache as static, to share between filters
            fontA = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Alien_lines.ttf");
        }
        return fontA;
    }

    private Typeface getFontB(Context context) {
        if (fontB == null) {
            // cache as static, to share between filters
            fontB = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Echolot.ttf");
        }
        return fontB;
    }

    private Typeface getFontC(Context context) {
        if (fontC == null) {
            // cache as static, to share between filters
            fontC = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/TheCalling.ttf");
        }
        return fontC;
    }

    /**
     * Fonts are chosen from a Random seeded with mode+10000, a stream separate from generateCode's
     * Random(mode), so each mode keeps a fixed font. nextInt(5) gives font B for 0, font C for 1
     * and font A for 2 to 4, so the default label is only reached for 0.
     */
    public Typeface getFont(Context context, int mode) {
        if (PREDEF.containsKey(mode)) {
            return getFontA(context);
        } else {
            Random random = new Random(mode+10000);
            int rnd = random.nextInt(5);
            switch (rnd) {
                default:
                case 0:
                    return getFontB(context);
                case 1:
                    return getFontC(context);
                case 2:
                case 3:
                case 4:
                    return getFontA(context);
            }
        }
    }

    /**
     * Identifier string this filter reports through getName.
     */
    @Override
    public String getName() {
        return "glitch_text_alien";
    }
}
