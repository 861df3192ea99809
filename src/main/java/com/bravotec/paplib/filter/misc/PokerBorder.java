/*
 * Turns an image into a face card. The source is drawn onto a new bitmap, framed by light grey
 * bands with a thin coloured inner rule, and given a rank letter and suit symbol in the top-left
 * corner; the same pair is then drawn rotated 180 degrees in the bottom-right. eval takes the suit
 * from the "mode" argument and the rank from "type". Band width, text size and symbol size all
 * derive from one border value, which is a fraction of the image width.
 */
package com.bravotec.paplib.filter.misc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.gui.AndroidUtils;

import java.util.HashMap;

public class PokerBorder extends ImageTransform {

    public static final String TAG = PokerBorder.class.toString();

    public static final String HEARTS = "HEARTS";
    public static final String CLUBS = "CLUBS";
    public static final String SPADES = "SPADES";
    public static final String DIAMONDS = "DIAMONDS";
    public static final String KING = "KING";
    public static final String QUEEN = "QUEEN";
    public static final String JACK = "JACK";

    /**
     * The second parameter is stored as "type", so it picks the rank, and the third as "mode", so
     * it picks the suit. size is the border as a fraction of the image width.
     */
    public static PokerBorder create(Filter source, String symbol, String type, float size) {
        PokerBorder pokerBorder = new PokerBorder();
        pokerBorder.setArg("source", source);
        pokerBorder.setArg("size", new Constant(size));
        pokerBorder.setArg("mode", new Constant(type));
        pokerBorder.setArg("type", new Constant(symbol));
        return pokerBorder;
    }

    @Override
    public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight,
                          HashMap<String, Value> children,
                          String sha1Children, EvalContext context) throws EvalException {

        final int width = source.getWidth();
        final int height = source.getHeight();

        final String type = getString("type", children, KING);
        final String mode = getString("mode", children, SPADES);
        final float  size = getFloat("size", children, 0.05f);

        // A fresh bitmap rather than a copy, so the source is drawn into it first and the bands
        // then cover the source's outer edge.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // The typeface is read from assets on every evaluation.
        paint.setTypeface(Typeface.createFromAsset(context.context.getAssets(),"fonts/Oswald-Regular.ttf"));
        canvas.drawBitmap(source, 0,0,paint);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // For a 1000-pixel-wide image and the default size of 0.05, border is 50 pixels. The top
        // and bottom bands use the same value, so band thickness follows the width only.
        float border = width * size;
        paint.setColor(Color.WHITE);
        paint.setColor(Color.rgb(242,242,242));
        canvas.drawRect(0f,0f,(float)width,border, paint);
        canvas.drawRect(0f,0f,border,(float)height, paint);
        canvas.drawRect(width-border,0f,(float)width,(float)height, paint);
        canvas.drawRect(0f,height-border,(float)width,(float)height, paint);

        // determine color to be rendered
        int color,fillColor;
        // Hearts and diamonds draw both the rule and the letter in dark red. Clubs, spades and any
        // unrecognized mode use a dark blue rule with black letters.
        switch (mode) {
            case HEARTS:
            case DIAMONDS:
                color = Color.rgb(180,0,0);
                fillColor = color;
                break;
            case CLUBS:
            case SPADES:
            default:
                color = Color.rgb(0,0,100);
                fillColor = Color.BLACK;
                break;
        }

        // draw inner border
        final float innerBorderThickness = 0.04f * border;
        // The rule is 4% of the border, which is 2 pixels at border 50. A stroke is centred on the
        // rectangle's edge, so half of it falls on the grey band.
        paint.setColor(color);
        paint.setStrokeWidth(innerBorderThickness);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(border,border,width-border, height-border, paint);

        // prepare text
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        final float textSize = border * 0.95f;
        String text;

        // Any rank other than JACK or QUEEN, including an unknown one, renders as K.
        switch (type) {
            case JACK:
                text = "J"; break;
            case QUEEN:
                text = "Q"; break;
            case KING:
            default:
                text = "K"; break;
        }

        paint.setTextSize(textSize);
        // measureText returns the letter's advance width; it is used below to centre the letter
        // within the band.
        float descent = paint.measureText(text);

        // select the correct symbol to render
        Bitmap symbol;
        // An unrecognized mode falls through to the diamonds image.
        switch (mode) {
            case CLUBS:
                symbol = AndroidUtils.getBitmapFromAsset(context.context, "poker/clubs.png");
                break;
            case SPADES:
                symbol = AndroidUtils.getBitmapFromAsset(context.context, "poker/spades.png");
                break;
            case HEARTS:
                symbol = AndroidUtils.getBitmapFromAsset(context.context, "poker/hearts.png");
                break;
            case DIAMONDS:
            default:
                symbol = AndroidUtils.getBitmapFromAsset(context.context, "poker/diamonds.png");
                break;
        }

        // The symbol is scaled by 0.75 × border / 266 on both axes, about 0.141 at border 50. The
        // half-extents computed here span a rectangle centred half a border in from the left and
        // 1.75 borders down, just below the letter.
        float scale = (0.75f*border) / 266f;
        float bitmapWidth = (symbol.getWidth() * scale)/2;
        float bitmapHeight = (symbol.getHeight() * scale)/2;
        float centerX = border/2f;
        float centerY = 1.75f * border;

        RectF bitmapSize = new RectF(centerX - bitmapWidth, centerY - bitmapHeight,
                                     centerX + bitmapWidth, centerY + bitmapHeight);

        paint.setTextSize(textSize);

        // The letter is centred horizontally in the left band, with its baseline at the lower edge
        // of the top band.
        canvas.drawText(text, (border - descent)/2f, border, paint);
        canvas.drawBitmap(symbol, new Rect(0,0, symbol.getWidth(),symbol.getHeight() ),bitmapSize, paint);

        // Rotating 180 degrees about the image centre maps the top-left corner onto the
        // bottom-right. Redrawing with the same coordinates therefore places an upside-down copy
        // of the letter and symbol there.
        canvas.translate(width/2f, height/2f);
        canvas.rotate(180f);
        canvas.translate(-width/2f, -height/2f);
        paint.setTextSize(textSize);

        canvas.drawText(text, (border - descent)/2f, border, paint);
        canvas.drawBitmap(symbol, new Rect(0,0, symbol.getWidth(),symbol.getHeight() ),bitmapSize, paint);

        return bitmap;
    }

    @Override
    public Filter copy() {
        PokerBorder pokerBorder = new PokerBorder();
        copyChildren(pokerBorder);
        return pokerBorder;
    }

    @Override public String getName() {
        return "poker_card";
    }

}
