/*
 * Paints color swatch cells for a FluidSelector. Each cell gets a frame, a checkerboard for
 * transparency, the color on top and the color's hex string in a contrasting text color. A plain
 * Integer color gets a white frame and an optional close icon in the top-right corner. A
 * SelectableColor gets a black frame when selected and a white frame otherwise. Any other object
 * draws nothing. One Paint is reused across calls, so its shader and color are reset between the
 * pattern and the fill.
 */
package com.bravotec.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.bravotec.paplib.R;
import com.bravotec.util.Bitmaps;

public class ColorPainter implements FluidSelector.ObjectPainter
{
    protected View view;
    /**
     * paint sizes each cell from its x and y arguments, not from width and height.
     */
    protected float width;
    protected float height;
    protected boolean hasCloseButton;
    protected Paint paint = new Paint();

    protected Bitmap patternBMP;
    protected Bitmap closeBMP;

    public ColorPainter(View view, float width, float height)
    {
        this(view, width, height, false);
    }

    public ColorPainter(View view, float width, float height, boolean hasCloseButton)
    {
        this.width = width;
        this.height = height;
        this.view = view;
        this.hasCloseButton = hasCloseButton;

        patternBMP = BitmapFactory.decodeResource(view.getResources(), R.drawable.alpha_background);
        // The close icon is decoded only when requested and is null otherwise; paint reads it only
        // under hasCloseButton.
        closeBMP = hasCloseButton ? BitmapFactory.decodeResource(view.getResources(), R.drawable.close) : null;

        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void paint(Object o, Canvas c, float x, float y)
    {
        // x and y act as the cell's width and height, with everything drawn from the cell origin.
        if (o instanceof Integer)
        {
            Integer color = (Integer) o;

            // background is white
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            c.drawRect(0, 0, x, y, paint);

            // The 5 dp inset leaves a frame around the swatch; the label sits two insets in from
            // the left and bottom edges.
            final float padding = AndroidUtils.dpToPixels(view.getContext(), 5);

            // draw the alpha [pattern, using the rect as boundary
            BitmapShader alphaShader = new BitmapShader(patternBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // Pattern first, so a translucent color lets the checkerboard show through.
            paint.setShader(alphaShader);

            // draw rect on the pattern and the color
            c.drawRect(padding, padding, x - padding, y - padding, paint);
            // The shader must be cleared, or the color fill would be tiled with the pattern
            // instead.
            paint.setShader(null);
            paint.setColor(color);
            c.drawRect(padding, padding, x - padding, y - padding, paint);

            // draw the label in front of the color
            int foreColor = Color.BLACK;

            float luminescence = Bitmaps.getLuminance(color);

            // White text is used only on a dark (luminance at most 150) and mostly opaque (alpha
            // at least 128) color; a half-transparent color falls back to black because the light
            // pattern shows behind it.
            if (luminescence <= 150 && (Color.alpha(color) >= 128))
            {
                foreColor = Color.WHITE;
            }

            paint.setColor(foreColor);
            paint.setTextSize(22f);

            String label = Bitmaps.getColorHexString(color);
            c.drawText(label, padding * 2, y - padding * 2, paint);

            // The icon is placed two insets in from the top and right edges.
            if (hasCloseButton)
            {
                // draw the close button in the top right corner
                c.drawBitmap(closeBMP, x - padding * 2 - closeBMP.getWidth(), padding * 2, paint);
            }
        }
        else if (o instanceof SelectableColor)
        {
            SelectableColor selColor = (SelectableColor) o;

            int color = selColor.color;

            // background is white if selection represented by white frame, black frame for selection.
            paint.setAntiAlias(true);
            // The frame color marks the selection: black when selected, white otherwise.
            paint.setColor(selColor.selected ? Color.BLACK : Color.WHITE);
            c.drawRect(0, 0, x, y, paint);

            final float padding = AndroidUtils.dpToPixels(view.getContext(), 5);

            // draw the alpha [pattern, using the rect as boundary
            BitmapShader alphaShader = new BitmapShader(patternBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(alphaShader);

            // draw rect on the pattern and the color
            c.drawRect(padding, padding, x - padding, y - padding, paint);
            paint.setShader(null);
            paint.setColor(color);
            c.drawRect(padding, padding, x - padding, y - padding, paint);

            // draw the label in front of the color
            int foreColor = Color.WHITE;

            float luminescence = Bitmaps.getLuminance(color);

            // Same contrast rule as the Integer branch, written from the white default: black for
            // light or mostly transparent colors.
            if (luminescence > 150 || (Color.alpha(color) < 128))
            {
                foreColor = Color.BLACK;
            }

            paint.setColor(foreColor);
            paint.setTextSize(22f);

            String label = Bitmaps.getColorHexString(color);
            c.drawText(label, padding * 2, y - padding * 2, paint);
        }
    }
}
