/*
 * Turns a source bitmap into a halftone. eval collects the arguments into a fresh Helper, sizes an
 * ARGB_8888 destination and paints its background. drawTiles then walks a Path generator (straight
 * or wavy rows, rings, a spiral or a grid) and sizes a mark at each step by the brightness sampled
 * from the source. Line drawers join those marks into filled ribbons whose width follows the
 * brightness, while point drawers stamp one shape per step. Color modes repeat passes on one
 * canvas under an ADD or MULTIPLY transfer mode, each pass weighting the source channels by its
 * own color. initDimensions must fill the Helper before the canvas exists or anything is drawn.
 */
package com.bravotec.paplib.filter.structural;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Dimensions;
import com.bravotec.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An ImageTransform whose eval returns a new bitmap. The string constants are the accepted values
 * of the mode argument, which drawTiles dispatches, and of the style argument, which the point
 * drawers dispatch.
 */
public class Halftone extends ImageTransform {

    /**
     * Class.toString gives "class " followed by the fully qualified name, and every log call here
     * uses that tag, those in the nested path classes included.
     */
    public static final String TAG = Halftone.class.toString();

    /**
     * Layout values for the mode argument. drawTiles matches them with a string switch, so the
     * text must match exactly; any other value leaves only the background.
     */
    static public final String MIXED_RGB = "MIXED_RGB";
    static public final String STRAIGHT = "STRAIGHT";
    static public final String WAVE = "WAVE";
    static public final String WAVE_RGB = "WAVE_RGB";
    static public final String RGB_GRID = "RGB_GRID";
    static public final String CIRCULAR = "CIRCULAR";
    static public final String CIRCULAR_RGB = "CIRCULAR_RGB";
    static public final String CIRCULAR_POINTS = "CIRCULAR_POINTS";
    static public final String CIRCULAR_POINTS_RGB = "CIRCULAR_POINTS_RGB";
    static public final String SPIRAL_POINTS = "SPIRAL_POINTS";
    /**
     * L3, L5 and L6 are multi-pass mixes: three rotated wave passes in half-intensity two-channel
     * colors; five wave passes of growing spacing; and red rings plus a green dot grid plus a
     * coarse blue square grid.
     */
    static public final String L3 = "L3";
    static public final String L5 = "L5";
    static public final String L6 = "L6";
    /**
     * CYM_GRID is the only mode drawn with MULTIPLY and with inverted brightness, so its dots grow
     * where the source lacks the complementary channel.
     */
    static public final String CYM_GRID = "CYM_GRID";
    // this has the RGB grids at 1, 2, and 4 times size
    static public final String RGB_GRID_MIXED_RESOLUTION = "RGB_GRID_MIXED_RESOLUTION";

    /**
     * Shape values for the style argument, matched by the switch in both drawPointPath methods.
     * That switch has no default, so an unknown style draws nothing at each point. Line layouts
     * ignore style.
     */
    static public final String CIRCLE = "CIRCLE";
    static public final String SQUARE = "SQUARE";
    static public final String STAR = "STAR";
    static public final String RING = "RING";
    static public final String DIAMOND = "DIAMOND";
    /**
     * GRID is matched by drawTiles as a layout, not by the point switch as a shape.
     */
    static public final String GRID = "GRID";

    /**
     * Radius of the star's inner vertices as a fraction of its outer radius.
     */
    public static final float SHORT_RATIO = 0.45f;
    /**
     * A star in unit coordinates, with its outer tips on a circle of radius 0.5 about (0.5, 0.5).
     * The point drawers translate and scale the canvas around it rather than rebuilding it for
     * each point. Because it is a shared static, it must not be altered after the class loads.
     */
    public static final android.graphics.Path STAR_PATH = new android.graphics.Path();

    static {
        STAR_PATH.reset();
        // Start at the top tip. Angles below are measured clockwise from straight up, because x
        // adds the sine and y subtracts the cosine on a y-down canvas.
        STAR_PATH.moveTo(0.5f, 0);
        for (int i = 0; i < 10; i++) {
            // Inner vertex at an odd multiple of π/5, pulled in by SHORT_RATIO; for i = 0 the
            // angle is 36 degrees, giving about (0.632, 0.318).
            STAR_PATH.lineTo((float) (0.5f + 0.5f * Math.sin((float)((2*i+1) * Math.PI / 5)) * SHORT_RATIO),
                    (float) (0.5f - 0.5f * Math.cos((float)((2*i+1) * Math.PI / 5)) * SHORT_RATIO));
            // Outer tip at an even multiple of π/5 on the full 0.5 radius; for i = 0 the angle is
            // 72 degrees, giving about (0.976, 0.345).
            STAR_PATH.lineTo((float) (0.5f + 0.5f * Math.sin((float)((2*i+2) * Math.PI / 5))),
                    (float) (0.5f - 0.5f * Math.cos((float)((2*i+2) * Math.PI / 5))));
        }
        STAR_PATH.lineTo(0.5f,1);
    }

    /**
     * Shortcut for a straight-line halftone, with every other default taken from the two-argument
     * create.
     */
    public static Filter create(Filter source) {
        return create(source, STRAIGHT);
    }

    /**
     * Builds a Halftone with default arguments. eval reads the same names back through getInt,
     * getFloat and getString and supplies its own fallback for any that are missing. One such is
     * style, which is not set here and so becomes CIRCLE.
     */
    public static Filter create(Filter source, String style) {
        Halftone form = new Halftone();
        form.setArg("source", source);
        form.setArg("mode", style);
        // eval treats color1 as the background and color2 as the foreground, so these defaults
        // draw white marks on black.
        form.setArg("color1", Color.BLACK);
        form.setArg("color2", Color.WHITE);
        // Phase is in radians; eval converts it to a negated angle in degrees for the path
        // generators.
        form.setArg("phase", 0.0f);
        // WavePath scales the cosine so that a frequency of 10 gives five full periods across a
        // row as wide as the image.
        form.setArg("frequency", 10.0f);
        form.setArg("amplitude", 0.02f); // this is a proportion of the lesser of the height or width
        form.setArg("widening", 1.0f);
        // A smoothing of 2 makes each luminance the average of five samples, at offsets -2 to 2,
        // taken across the track. eval rounds it to an int, and 0 switches averaging off.
        form.setArg("smoothing", 2.0f);
        // The count sets how many tiles span the destination width, so it fixes the spacing of
        // lines, rings and grid cells. It must be positive: initDimensions divides by it in
        // integer arithmetic, and a zero count throws ArithmeticException.
        form.setArg("count", 50);
        form.setArg("count", 50);
        return form;
    }

    /**
     * Per-call working state. eval creates one for every invocation, and every drawing method
     * reads its sizes, colors and canvas from it instead of from fields of the filter.
     */
    class Helper {
        int foregroundColor;
        int backgroundColor;
        /**
         * Number of tiles across the destination width, taken from the count argument.
         */
        int lineCount;
        public String halfToneLayout;
        public String halfTonePointStyle;
        public float angle;
        public float waveAmplitude;
        public float waveFrequency;
        /**
         * Half the number of extra samples per point; 0 selects single-pixel sampling in the
         * drawers.
         */
        public int smoothing;
        Bitmap source;
        Bitmap destination;
        EvalContext evalContext;
        Paint paint;
        Canvas canvas;
        Task task;
        int sourceWidth;
        int sourceHeight;
        /**
         * Source tiles are square. The drawers use sourceTileHeight only to space smoothing
         * samples, which sit one twentieth of a tile apart.
         */
        float sourceTileWidth;
        float sourceTileHeight;
        float sourceMinTileWidth;
        float sourceMinTileHeight;
        int destinationWidth;
        int destinationHeight;
        /**
         * Spacing in destination pixels between lines, rings or grid cells. Width and height are
         * equal because both derive from destinationWidth.
         */
        float destinationTileWidth;
        float destinationTileHeight;
        float destinationMinTileWidth;
        float destinationMinTileHeight;
        /**
         * Destination-to-source scale, computed as a single integer quotient and used for both
         * axes.
         */
        float scalingX;
        float scalingY;
        /**
         * Growth factor passed to the circular and spiral paths; 1 keeps the spacing constant.
         */
        float widening;

        // range of the line width, as a fraction of the draw height
        public float minLineWidth = 0.0f;
        /**
         * With the default range of 0 to 1, a full-white pixel gives a half-height of 0.5 times
         * the draw height. A white ribbon therefore exactly fills its band and touches its
         * neighbours, while mid grey fills half the band.
         */
        public float maxLineWidth = 1.0f;
    }

    /**
     * Reads the arguments, sizes the output, paints the background, then draws the marks.
     * sourceSampleWidth, sourceSampleHeight and hashStr are not read here. The returned bitmap is
     * newly created and is never the source.
     */
    @Override
    public Bitmap eval(Task task, Bitmap source, float sourceSampleWidth, float sourceSampleHeight,
                       HashMap< String, Value > args, String hashStr, EvalContext evalContext)
    throws EvalException {
        Helper helper = new Helper();
        helper.source = source;
        helper.paint = new Paint();
        helper.evalContext = evalContext;
        // These defaults match those in create, except for smoothing below, which falls back to 0
        // rather than 2 when absent.
        helper.backgroundColor = getInt("color1", args, Color.BLACK);
        helper.foregroundColor = getInt("color2", args, Color.WHITE);
        helper.lineCount = getInt("count", args, 50);
        helper.halfToneLayout  = getString("mode", args, STRAIGHT);
        // Math.round of a float returns an int and rounds halves up, so 2.4 becomes 2 and 2.5
        // becomes 3. Multiplying by 1.0f leaves the value unchanged.
        helper.smoothing  = Math.round(getFloat("smoothing", args, 0.0f) * 1.0f);
        // phase is given in radians
        helper.angle = -getFloat("phase", args, 0.0f) * 180.0f / (float) Math.PI;
        helper.waveAmplitude = getFloat("amplitude", args, 0.02f);
        helper.waveFrequency = getFloat("frequency", args, 10.0f);
        helper.widening = getFloat("widening", args, 1f);
        // Only the point drawers read style, and the L6 mode overwrites it partway through
        // drawTiles.
        helper.halfTonePointStyle = getString("style", args, CIRCLE);
        helper.sourceWidth = source.getWidth();
        helper.sourceHeight = source.getHeight();
        helper.task = task;
        // t0 to t2 only feed the timing logs below.
        long t0 = System.currentTimeMillis();
        // Order matters: initDimensions fills in destinationWidth and destinationHeight, which the
        // bitmap allocation on the next line needs.
        initDimensions(helper);
        helper.destination = Bitmap.createBitmap(helper.destinationWidth, helper.destinationHeight, Bitmap.Config.ARGB_8888);
        helper.canvas = new Canvas(helper.destination);
        // The background goes down before drawTiles, so that the marks, including the ADD or
        // MULTIPLY passes, combine with it.
        fillBackground(helper);
        long t1 = System.currentTimeMillis();
        // now draw
        drawTiles(helper);
        long t2 = System.currentTimeMillis();
        // Timings are logged at debug level and do not change the result.
        Log.d(TAG, "%%%%%%%%% makeMosaic: " + (t2 - t0) + "ms");
        Log.d(TAG, "    - createTritone&fill: " + (t1 - t0) + "ms");
        Log.d(TAG, "    - drawTiles: " + (t2 - t1) + "ms");
        return helper.destination;
    }

    /**
     * Paints the whole destination with color1. It uses helper.paint, which is separate from the
     * foreground paint built in drawTiles, so foreground settings do not reach this fill.
     */
    public void fillBackground(Helper self) {
        // Only a partly transparent color1 needs the source underneath; an opaque fill would cover
        // it anyway, so the stretch is skipped.
        if (Color.alpha(self.backgroundColor) != 255) {
            // a translucent background shows the source beneath it
            self.canvas.drawBitmap(self.source,
                                   new Rect(0, 0, self.sourceWidth, self.sourceHeight),
                                   new RectF(0, 0, self.destinationWidth, self.destinationHeight),
                                    null);
        }
        // drawRect blends with Paint's default SRC_OVER mode. A color1 with alpha 128 lays a
        // half-strength tint over the stretched source, while alpha 255 hides the source
        // completely.
        self.paint.setColor(self.backgroundColor);
        self.canvas.drawRect(0, 0, self.canvas.getWidth(), self.canvas.getHeight(), self.paint);
    }

    /**
     * Sets the size of the square source tiles.
     */
    public void setSquareTileDimensions(Helper self, float height) {
        self.sourceTileHeight = height;
        self.sourceTileWidth = height;
    }

    /**
     * Keeps the source size when maxSize is 0 or negative. Otherwise it passes only the aspect
     * ratio and maxSize to Bitmaps.getDimensions. args is never read, which is why initDimensions
     * can pass null.
     */
    @Override
    public Dimensions getOutputSize(int width, int height, int maxSize, HashMap<String, PreValue> args) {
        if (maxSize <= 0) {
            return new Dimensions(width, height);
        }
        // Float division keeps the fraction, so 4000 by 3000 gives a ratio of about 1.333.
        float ratio = (float) width / (float) height;
        return Bitmaps.getDimensions(ratio, maxSize);
    }

    /**
     * Fills every size field of the Helper, and eval must call it before creating the destination
     * or drawing. The source tile size comes from an int division, so a longer side of 1030 with a
     * count of 50 gives 20, not 20.6.
     */
    public void initDimensions(Helper self) {
        // first figure out source tile dimensions and then calculate per the output size
        setSquareTileDimensions(self, Math.max(self.sourceWidth, self.sourceHeight) / self.lineCount);
        // The context's maxBitmapSize becomes maxSize, so a value of zero or less keeps the output
        // at the source size.
        Dimensions newDims = getOutputSize(self.sourceWidth, self.sourceHeight, self.evalContext.maxBitmapSize, null);
        self.destinationWidth = newDims.width;
        self.destinationHeight = newDims.height;
        // Float division here: a 2000-pixel-wide output with a count of 50 gives 40-pixel tiles.
        // That size is used in both directions, so tiles stay square whatever the height.
        self.destinationTileWidth = self.destinationTileHeight = (float) self.destinationWidth / self.lineCount;
        self.destinationMinTileWidth = self.destinationMinTileHeight = (float) self.destinationWidth / self.lineCount;
        // Both operands are ints, so the quotient is truncated before it widens to float: 2000
        // over 1000 gives 2, but 1500 over 1000 gives 1.
        self.scalingX = self.scalingY = self.destinationWidth / self.sourceWidth;
        // With 40-pixel destination tiles and a scale of 2 this is 20 source pixels. A scale of 0,
        // from an output narrower than the source, makes it infinite under float division.
        self.sourceMinTileWidth = self.sourceMinTileHeight = self.destinationMinTileWidth / self.scalingX;
    }

    /**
     * Copies the source pixels once into a row-major int array, indexed x + y × width, and builds
     * one foreground paint, then runs the passes for the chosen layout. All passes share that
     * paint, so a color, transfer mode or ring stroke set by one pass stays for the next unless
     * changed. Each pass reports progress into its own slice of the range from 0 to 1.
     */
    public void drawTiles(Helper self) {
        // Holds width × height ints; a 4000 × 3000 source needs 12,000,000 entries, about 48 MB,
        // kept for the whole call.
        int[] sourceIntArray = new int[self.sourceWidth * self.sourceHeight];
        self.source.getPixels(sourceIntArray, 0, self.sourceWidth, 0, 0, self.sourceWidth, self.sourceHeight);
        // color2 fills the marks, and anti-aliasing softens the edges of ribbons and shapes.
        Paint fgPaint = new Paint();
        fgPaint.setColor(self.foregroundColor);
        fgPaint.setStyle(Paint.Style.FILL);
        fgPaint.setStrokeWidth(1.5f);
        fgPaint.setAntiAlias(true);
        // A string switch compares with equals, so a null mode would throw NullPointerException
        // before any case is tried.
        switch (self.halfToneLayout) {
            // Single-pass layouts call the overloads that take no color; those use the plain
            // channel average and the full progress range.
            case SPIRAL_POINTS:
                drawPointPath(self, sourceIntArray, fgPaint,
                        new SpiralPointPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening));
                break;
            case CIRCULAR_POINTS:
                drawPointPath(self, sourceIntArray, fgPaint,
                        new CircularPointPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening));
                break;
            // Three rings of dots, each centred at a different fraction of the image. Each dot is
            // sized by one channel and drawn in that channel's color, and with ADD, overlapping
            // red, green and blue dots sum towards white.
            case CIRCULAR_POINTS_RGB:
                // ADD sums each pass into what is already on the canvas and saturates at full
                // intensity, so the passes must be drawn in sequence onto the same canvas.
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                fgPaint.setColor(Color.RED);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new CircularPointPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening, 0.5f, 0.33f),
                        Color.RED, false, 1.0f/3.0f, 0.0f);
                fgPaint.setColor(Color.GREEN);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new CircularPointPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening, 0.33f, 0.66f),
                        Color.GREEN, false, 1.0f/3.0f, 1.0f/3.0f);
                fgPaint.setColor(Color.BLUE);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new CircularPointPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening, 0.66f, 0.66f),
                        Color.BLUE, false, 1.0f/3.0f, 2.0f/3.0f);
                break;
            // One ribbon per row in color2, unrotated unless a phase is set.
            case STRAIGHT:
                drawLinePath(self, sourceIntArray, fgPaint,
                        new StraightPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle));
                break;
            // Like STRAIGHT, but each row follows a cosine set by amplitude and frequency.
            case WAVE:
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle, self.waveAmplitude, self.waveFrequency));
                break;
            // The green and blue waves are turned a further 29 and 74 degrees, so the three sets
            // of ribbons cross instead of lying on top of each other.
            case WAVE_RGB:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                fgPaint.setColor(Color.RED);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle, self.waveAmplitude, self.waveFrequency),
                        Color.RED, 1.0f/3.0f, 0.0f);
                fgPaint.setColor(Color.GREEN);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle + 29, self.waveAmplitude, self.waveFrequency),
                        Color.GREEN, 1.0f/3.0f, 1.0f/3.0f);
                fgPaint.setColor(Color.BLUE);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle + 74, self.waveAmplitude, self.waveFrequency),
                        Color.BLUE, 1.0f/3.0f, 2.0f/3.0f);
                break;
            // Three dot grids at 0, 29 and 74 degrees beyond the base angle; the size of each dot
            // comes from one source channel.
            case RGB_GRID:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                // draw red first
                fgPaint.setColor(Color.RED);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle),
                        Color.RED, false,  1.0f/3.0f, 0.0f);
                // draw green
                fgPaint.setColor(Color.GREEN);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle + 29),
                        Color.GREEN, false, 1.0f/3.0f, 1.0f/3.0f);
                // draw blue
                fgPaint.setColor(Color.BLUE);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle + 74),
                        Color.BLUE, false,  1.0f/3.0f, 2.0f/3.0f);
                break;
            // Subtractive mix: each ink is sized by the inverse of the channel it absorbs, so
            // yellow grows where blue is weak, magenta where green is, and cyan where red is.
            // MULTIPLY only darkens what lies below, so the dots show only over a light color1;
            // multiplying onto black leaves black.
            case CYM_GRID:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                // draw yellow first
                fgPaint.setColor(Color.YELLOW);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle),
                        Color.BLUE, true, 1.0f/3.0f, 0.0f);
                // draw magenta
                fgPaint.setColor(Color.MAGENTA);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle + 29),
                        Color.GREEN, true, 1.0f/3.0f, 1.0f/3.0f);
                // draw cyan
                fgPaint.setColor(Color.CYAN);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle + 74),
                        Color.RED, true,  1.0f/3.0f, 2.0f/3.0f);
                break;
            // All three grids share the base angle and differ only in spacing: red sits on a grid
            // twice as coarse as green, and blue on one four times as coarse.
            case RGB_GRID_MIXED_RESOLUTION:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                // draw red first
                fgPaint.setColor(Color.RED);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth * 2, self.destinationTileHeight * 2, self.angle),
                        Color.RED, false,1.0f/3.0f, 0.0f);
                // draw green
                fgPaint.setColor(Color.GREEN);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle),
                        Color.GREEN, false,  1.0f/3.0f, 1.0f/3.0f);
                // draw blue
                fgPaint.setColor(Color.BLUE);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth * 4, self.destinationTileHeight * 4, self.angle),
                        Color.BLUE, false,  1.0f/3.0f, 2.0f/3.0f);
                break;
            // Combines three layouts additively: red rings about the centre, green waves at +29
            // degrees and blue straight rows at +74 degrees.
            case MIXED_RGB:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                fgPaint.setColor(Color.RED);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new CircularPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening),
                        Color.RED, 1.0f/3.0f, 0.0f);
                fgPaint.setColor(Color.GREEN);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle + 29, self.waveAmplitude, self.waveFrequency),
                        Color.GREEN, 1.0f/3.0f, 1.0f/3.0f);
                fgPaint.setColor(Color.BLUE);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new StraightPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle + 74),
                        Color.BLUE, 1.0f/3.0f, 2.0f/3.0f);
                break;
            // Each color is half-strength in two channels and serves both as paint and as channel
            // weights, so the first pass measures red plus blue. Where all three passes overlap,
            // ADD gives (254, 254, 254).
            case L3:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                // rgb(127, 0, 127) gives weights of about 0.498, 0 and 0.498 and a normalizer of
                // about 254. A pixel of (200, 0, 100) therefore measures (99.6 + 49.8) / 254 ≈
                // 0.59.
                int col = Color.rgb(127, 0, 127);
                fgPaint.setColor(col);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle, self.waveAmplitude, self.waveFrequency),
                        col, 1.0f/3.0f, 0.0f);
                col = Color.rgb(127, 127, 0);
                fgPaint.setColor(col);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle + 29, self.waveAmplitude, self.waveFrequency),
                        col, 1.0f/3.0f, 1.0f/3.0f);
                col = Color.rgb(0, 127, 127);
                fgPaint.setColor(col);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new WavePath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.angle + 74, self.waveAmplitude, self.waveFrequency),
                        col, 1.0f/3.0f, 2.0f/3.0f);
                break;
            // Five passes in grey 51, so five overlapping ribbons add up to 255. Pass i uses i + 1
            // times the line spacing, 1 / (i + 1) of the amplitude and an extra i × 72 degrees.
            case L5: {
                int nTriples = 5;
                float factor = 1.0f / nTriples;
                // each layer is rotated by a further fraction of a full turn
                float offset = 360 / nTriples;
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                // col is the variable declared in the L3 case. A local declared in one case stays
                // in scope for the rest of the switch block, and it is assigned here before use.
                col = Color.rgb(51, 51, 51);
                fgPaint.setColor(col);
                // The weights are white, so luminance is the plain channel mean. Each pass takes a
                // fifth of the progress range; pass 2, for example, covers 0.4 to 0.6.
                for (int i=0; i<nTriples; i++) {
                    drawLinePath(self, sourceIntArray, fgPaint,
                            new WavePath(self.destinationWidth, self.destinationHeight,
                                    self.destinationTileHeight * (i+1),
                                    self.angle + i * offset, self.waveAmplitude / (i+1),
                                    self.waveFrequency),
                            Color.WHITE, factor, i * factor);
                }
            }
            break;
            // Mixes layouts: red rings at twice the spacing, then green dots on the base grid in
            // the chosen style, then blue squares on an unrotated grid five times as coarse, sized
            // by inverted blue brightness.
            case L6:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                fgPaint.setColor(Color.RED);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new CircularPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight * 2, self.widening),
                        Color.RED, 1.0f/3.0f, 0.0f);
                fgPaint.setColor(Color.GREEN);
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle),
                        Color.GREEN, false,  1.0f/3.0f, 1.0f/3.0f);
                fgPaint.setColor(Color.BLUE);
                // This overwrites the Helper's style for the rest of the call, so only the blue
                // pass draws squares. It must come after the green pass so that pass keeps the
                // requested style.
                self.halfTonePointStyle = SQUARE;
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth * 5, self.destinationTileHeight * 5, 0),
                        Color.BLUE, true,  1.0f/3.0f, 2.0f/3.0f);
                break;
            // One set of concentric ribbons in color2 around the image centre.
            case CIRCULAR:
                fgPaint.setStrokeWidth(2.0f);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new CircularPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening));
                break;
            // Three ring systems centred at (0.5, 0.33), (0.33, 0.66) and (0.66, 0.66) of the
            // image, so their ribbons interfere. Each is sized by its own channel and added onto
            // the canvas.
            case CIRCULAR_RGB:
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                fgPaint.setColor(Color.RED);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new CircularPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening, 0.5f, 0.33f),
                        Color.RED, 1.0f/3.0f, 0.0f);
                fgPaint.setColor(Color.GREEN);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new CircularPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening, 0.33f, 0.66f),
                        Color.GREEN, 1.0f/3.0f, 1.0f/3.0f);
                fgPaint.setColor(Color.BLUE);
                drawLinePath(self, sourceIntArray, fgPaint,
                        new CircularPath(self.destinationWidth, self.destinationHeight, self.destinationTileHeight, self.widening, 0.66f, 0.66f),
                        Color.BLUE, 1.0f/3.0f, 2.0f/3.0f);
                break;
            // A single dot grid in color2 at the base angle, sized by the plain channel mean.
            case GRID:
                drawPointPath(self, sourceIntArray, fgPaint,
                        new GridPath(self.destinationWidth, self.destinationHeight, self.destinationTileWidth, self.destinationTileHeight, self.angle));
                break;
            // An unknown mode draws nothing, leaving only the background from fillBackground.
            default:
                break;
        }
    }

    /**
     * Here is where the size of a pixel is mapped to the size of a line, or in the case of
     * point-based,the radius of the circle.
     */
    public final float getHalfHeight(Helper self, float normalizedPixelLuminance, float height) {
        // Worked example: with the range 0 to 1, a luminance of 0.5 and a height of 40 give 1 ×
        // 0.5 / 2 × 40 = 10. That makes a ribbon 20 pixels wide, or a shape 20 pixels across. A
        // luminance of 0 gives minLineWidth.
        float pixelValToWidthFactor = (self.maxLineWidth - self.minLineWidth) * normalizedPixelLuminance;
        // half of the luminance-based width, scaled by the height
        return self.minLineWidth + pixelValToWidthFactor / 2.0f * height;
    }

    /**
     * Draws one ribbon per track. Each step measures brightness at the matching source pixel,
     * derives a half-width from it and pushes the point out both ways along the track's normal
     * (dx, dy). Edge points collect in side1 and side2 until a point with newLine set ends the
     * track. The two edges are then joined into one closed polygon and filled with fgPaint.
     */
    public void drawLinePath(Helper self, int[] imageToTile, Paint fgPaint, Path path) {
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;
        Point point = new Point(0, 0);
        int whichPixel;
        int pixel;
        int red;
        int green;
        int blue;
        float luminanceFactor;
        float halfHeight;
        float pointOffsetX;
        float pointOffsetY;
        float srcX;
        float srcY;
        List<PointF> side1 = new ArrayList<>();
        List<PointF> side2 = new ArrayList<>();
        float progress;
        // Reads smoothing once; any non-zero value turns on averaging across the track.
        int smoothing = self.smoothing;
        boolean isFluid = self.smoothing != 0;
        float samplePointDeltaX;
        float samplePointDeltaY;
        float deltaSumLuminance;
        int deltaSamplePointCount;

        // The single Point is refilled by every call to next, so nothing may keep a reference to
        // it; the PointF objects stored below copy its coordinates.
        while (path.hasNext()) {
            path.next(point);

            // map the destination point back onto the source image
            srcX = (point.x) * self.sourceHeight / self.destinationHeight;
            srcY = (point.y) * self.sourceWidth / self.destinationWidth;
            float dx = point.dx;
            float dy = point.dy;
            // Paths run past the image edges, through rotated scan boxes and rings out to the
            // corners, so coordinates are clamped. An x of -5 samples column 0, and an x of width
            // + 3 samples the last column.
            if (!isFluid) {
                if (srcX < 0) {
                    srcX = 0;
                } else if (srcX >= sourceWidth) {
                    srcX = sourceWidth - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                } else if (srcY >= sourceHeight) {
                    srcY = sourceHeight - 1;
                }
                // get a pixel
                whichPixel = (int) srcX + (int) srcY * sourceWidth;
                // use that to get luminance
                pixel = imageToTile[whichPixel];
                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                // Plain channel mean scaled to 0..1: a pixel of (255, 128, 0) gives 383 / 765 ≈
                // 0.5.
                luminanceFactor = (float) (red + green + blue) / (3.0f * 255);
            } else {
                // average the samples taken across the line
                deltaSumLuminance = 0;

                deltaSamplePointCount = 0;
                // Samples are spaced one twentieth of a source tile apart along the normal. With
                // 20-pixel tiles that is one pixel, so a smoothing of 2 averages five pixels, from
                // 2 below the track to 2 above it.
                samplePointDeltaX = dx * self.sourceTileHeight / 20;
                samplePointDeltaY = dy * self.sourceTileHeight / 20;
                // Runs 2 × smoothing + 1 times, and clamps each sample on its own, so points near
                // an edge repeat the border pixel.
                for (int i = -smoothing; i <= smoothing; ++i) {
                    float sampleX = srcX + i * samplePointDeltaX;
                    float sampleY = srcY + i * samplePointDeltaY;
                    if (sampleX < 0) {
                        sampleX = 0;
                    } else if (sampleX >= sourceWidth) {
                        sampleX = sourceWidth - 1;
                    }
                    if (sampleY < 0) {
                        sampleY = 0;
                    } else if (sampleY >= sourceHeight) {
                        sampleY = sourceHeight - 1;
                    }
                    ++deltaSamplePointCount;

                    // get a pixel
                    whichPixel = (int) sampleX + (int) sampleY * sourceWidth;
                    // use that to get luminance
                    pixel = imageToTile[whichPixel];
                    red = Color.red(pixel);
                    green = Color.green(pixel);
                    blue = Color.blue(pixel);
                    deltaSumLuminance += red + green + blue;
                }
                // Dividing by the sample count times 765 gives the mean in 0..1; with a smoothing
                // of 2, five white pixels give 3825 / 3825 = 1.
                luminanceFactor = deltaSamplePointCount >= 0
                        ? deltaSumLuminance / (deltaSamplePointCount * 765) : deltaSumLuminance;
            }
            // drawHeight comes from the path, so ring paths that widen their spacing also widen
            // their ribbons.
            halfHeight = getHalfHeight(self, luminanceFactor, point.drawHeight);
            // The normal is a unit vector, so the offset has length halfHeight. For an unrotated
            // straight row it is about (0, 1), which puts side1 above the centre and side2 below.
            pointOffsetX = dx * halfHeight;
            pointOffsetY = dy * halfHeight;

            side1.add(new PointF(point.x - pointOffsetX, point.y - pointOffsetY));
            side2.add(new PointF(point.x + pointOffsetX, point.y + pointOffsetY));
            // The point flagged newLine has already been added, so it closes the current track
            // rather than starting the next one.
            if (point.newLine) {
                int len = side1.size();
                // A track with only one point has no area, so it is dropped.
                if (len >= 2) {
                    android.graphics.Path p = new android.graphics.Path();
                    PointF pointF = side1.get(0);
                    p.moveTo(pointF.x, pointF.y);
                    for (int i = 1; i < len; ++i) {
                        pointF = side1.get(i);
                        p.lineTo(pointF.x, pointF.y);
                    }
                    // side2 is walked backwards so the outline goes out along one edge and returns
                    // along the other; walking it forwards would make the polygon cross itself.
                    for (int i = len - 1; i >= 0; --i) {
                        pointF = side2.get(i);
                        p.lineTo(pointF.x, pointF.y);
                    }
                    pointF = side1.get(0);
                    p.lineTo(pointF.x, pointF.y);
                    p.close();
                    self.canvas.drawPath(p, fgPaint);
                }
                // The lists are reused across tracks, so they must be emptied after every track,
                // whether it was drawn or dropped.
                side1.clear();
                side2.clear();
            }
            // Paths return a negative value except at the start of a track, so progress is
            // reported at most once per track, keyed by this filter's hash code.
            progress = path.getProgress();
            if (progress >= 0 && self.task != null)
                self.task.reportProgress(Integer.toString(hashCode()), progress);
        }
    }

    /**
     * Weighted drawing over the full progress range from 0 to 1.
     */
    public void drawLinePath(Helper self, int[] imageToTile, Paint fgPaint, Path path, int whichColor) {
        drawLinePath(self, imageToTile, fgPaint, path, whichColor, 1.0f, 0);
    }

    /**
     * The same ribbon drawing as the four-argument version, but brightness is measured through
     * whichColor's channels. Progress is mapped to offset + progress × widthFactor, so several
     * passes can share one range from 0 to 1.
     */
    public void drawLinePath(Helper self, int[] imageToTile, Paint fgPaint, Path path, int whichColor, float widthFactor, float offset) {
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;
        Point point = new Point(0, 0);
        int whichPixel;
        int pixel;
        int red;
        int green;
        int blue;
        float luminanceFactor;
        float halfHeight;
        float pointOffsetX;
        float pointOffsetY;
        float srcX;
        float srcY;
        List<PointF> side1 = new ArrayList<>();
        List<PointF> side2 = new ArrayList<>();
        float progress;
        int smoothing = self.smoothing;
        boolean isFluid = self.smoothing != 0;
        float samplePointDeltaX;
        float samplePointDeltaY;
        float deltaSumLuminance;
        int deltaSamplePointCount;

        // Each channel weight is the color's component over 255, and the normalizer is the
        // weighted sum for a white pixel, so white measures 1. For Color.RED the weights are (1,
        // 0, 0), the normalizer is 255 and a pixel measures red / 255. For white the result is the
        // plain mean.
        float weightRed = (float)Color.red(whichColor)/(float)255;
        float weightGreen = (float)Color.green(whichColor)/(float)255;
        float weightBlue = (float)Color.blue(whichColor)/(float)255;
        // largest possible weighted sum of a single pixel
        float deltaNormalizer = (weightRed + weightGreen + weightBlue) * 765.0f / 3.0f;

        while (path.hasNext()) {
            path.next(point);

            // map the destination point back onto the source image
            srcX = (point.x) * self.sourceHeight / self.destinationHeight;
            srcY = (point.y) * self.sourceWidth / self.destinationWidth;
            float dx = point.dx;
            float dy = point.dy;
            if (!isFluid) {
                if (srcX < 0) {
                    srcX = 0;
                } else if (srcX >= sourceWidth) {
                    srcX = sourceWidth - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                } else if (srcY >= sourceHeight) {
                    srcY = sourceHeight - 1;
                }
                // get a pixel
                whichPixel = (int) srcX + (int) srcY * sourceWidth;
                // use that to get luminance
                pixel = imageToTile[whichPixel];
                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                // A pure green pixel measured through Color.RED gives 0, the narrowest width.
                luminanceFactor = red * weightRed + green * weightGreen + blue * weightBlue;
                luminanceFactor /= deltaNormalizer;
            } else {
                // average the samples taken across the line
                deltaSumLuminance = 0;

                deltaSamplePointCount = 0;
                samplePointDeltaX = dx * self.sourceTileHeight / 20;
                samplePointDeltaY = dy * self.sourceTileHeight / 20;
                for (int i = -smoothing; i <= smoothing; ++i) {
                    float sampleX = srcX + i * samplePointDeltaX;
                    float sampleY = srcY + i * samplePointDeltaY;
                    if (sampleX < 0) {
                        sampleX = 0;
                    } else if (sampleX >= sourceWidth) {
                        sampleX = sourceWidth - 1;
                    }
                    if (sampleY < 0) {
                        sampleY = 0;
                    } else if (sampleY >= sourceHeight) {
                        sampleY = sourceHeight - 1;
                    }
                    ++deltaSamplePointCount;

                    // get a pixel
                    whichPixel = (int) sampleX + (int) sampleY * sourceWidth;
                    // use that to get luminance
                    pixel = imageToTile[whichPixel];
                    red = Color.red(pixel);
                    green = Color.green(pixel);
                    blue = Color.blue(pixel);
                    deltaSumLuminance += red * weightRed + green * weightGreen + blue * weightBlue;
                }
                // Divides by the normalizer times the sample count, which keeps the result in 0..1
                // for any weights.
                luminanceFactor = deltaSamplePointCount >= 0
                        ? deltaSumLuminance / (deltaNormalizer * deltaSamplePointCount) : deltaSumLuminance;
            }
            halfHeight = getHalfHeight(self, luminanceFactor, point.drawHeight);
            pointOffsetX = dx * halfHeight;
            pointOffsetY = dy * halfHeight;

            side1.add(new PointF(point.x - pointOffsetX, point.y - pointOffsetY));
            side2.add(new PointF(point.x + pointOffsetX, point.y + pointOffsetY));
            if (point.newLine) {
                int len = side1.size();
                if (len >= 2) {
                    android.graphics.Path p = new android.graphics.Path();
                    PointF pointF = side1.get(0);
                    p.moveTo(pointF.x, pointF.y);
                    for (int i = 1; i < len; ++i) {
                        pointF = side1.get(i);
                        p.lineTo(pointF.x, pointF.y);
                    }
                    for (int i = len - 1; i >= 0; --i) {
                        pointF = side2.get(i);
                        p.lineTo(pointF.x, pointF.y);
                    }
                    pointF = side1.get(0);
                    p.lineTo(pointF.x, pointF.y);
                    p.close();
                    self.canvas.drawPath(p, fgPaint);
                }
                side1.clear();
                side2.clear();
            }
            progress = path.getProgress();
            // For the second of three passes, a point halfway through its path reports 1/3 + 0.5 ×
            // 1/3 = 0.5.
            if (progress >= 0 && self.task != null)
                self.task.reportProgress(Integer.toString(hashCode()), offset + (progress * widthFactor));
        }
    }

    /**
     * Stamps one shape per path step, centred on the step and sized from the sampled brightness.
     * Tracks and newLine play no part here, and the style string chooses the shape.
     */
    public void drawPointPath(Helper self, int[] imageToTile, Paint fgPaint, Path path) {
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;
        Point point = new Point(0, 0);
        int whichPixel;
        int pixel;
        int red;
        int green;
        int blue;
        float luminanceFactor;
        float halfHeight;
        float srcX;
        float srcY;
        RectF b = new RectF();
        // once scaled to the point size, the ring spans 0.75 of it
        RectF ringBounds = new RectF(-0.375f, -0.375f, 0.375f, 0.375f);
        float progress;
        int smoothing = self.smoothing;
        boolean isFluid = self.smoothing != 0;

        float deltaSumLuminance;

        int deltaSamplePointCount;
        // RING switches the shared paint to a stroke for this pass and every later one. The width
        // of 0.4 is in unit space before the canvas is scaled, so a half-height of 10 gives an
        // 8-pixel stroke on a ring of radius 7.5.
        if (RING.equals(self.halfTonePointStyle)) {
            fgPaint.setStyle(Paint.Style.STROKE);
            fgPaint.setStrokeWidth(0.4f);
        }
        while (path.hasNext()) {
            path.next(point);

            // map the destination point back onto the source image
            srcX = (point.x) * self.sourceHeight / self.destinationHeight;
            srcY = (point.y) * self.sourceWidth / self.destinationWidth;
            float dx = point.dx;
            float dy = point.dy;

            if (!isFluid) {
                if (srcX < 0) {
                    srcX = 0;
                } else if (srcX >= sourceWidth) {
                    srcX = sourceWidth - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                } else if (srcY >= sourceHeight) {
                    srcY = sourceHeight - 1;
                }
                // get a pixel
                whichPixel = (int) srcX + (int) srcY * sourceWidth;
                // use that to get luminance
                pixel = imageToTile[whichPixel];
                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                // The same plain mean as in the line drawer: 0 for black and 1 for white.
                luminanceFactor = (float) (red + green + blue) / (3.0f * 255);
            } else {
                // average the samples taken across the point
                deltaSumLuminance = 0;

                deltaSamplePointCount = 0;
                // For point paths the normal runs along the radius or across the row, so the
                // samples line up across the dot's track.
                float samplePointDeltaX = dx * self.sourceTileHeight / 20;
                float samplePointDeltaY = dy * self.sourceTileHeight / 20;
                for (int i = -smoothing; i <= smoothing; ++i) {
                    float sampleX = srcX + i * samplePointDeltaX;
                    float sampleY = srcY + i * samplePointDeltaY;
                    if (sampleX < 0) {
                        sampleX = 0;
                    } else if (sampleX >= sourceWidth) {
                        sampleX = sourceWidth - 1;
                    }
                    if (sampleY < 0) {
                        sampleY = 0;
                    } else if (sampleY >= sourceHeight) {
                        sampleY = sourceHeight - 1;
                    }
                    ++deltaSamplePointCount;

                    // get a pixel
                    whichPixel = (int) sampleX + (int) sampleY * sourceWidth;
                    // use that to get luminance
                    pixel = imageToTile[whichPixel];
                    red = Color.red(pixel);
                    green = Color.green(pixel);
                    blue = Color.blue(pixel);
                    deltaSumLuminance += red + green + blue;
                }
                luminanceFactor = deltaSamplePointCount >= 0
                        ? deltaSumLuminance / (deltaSamplePointCount * 765) : deltaSumLuminance;
            }
            // Point paths set drawHeight to the ring or row spacing, so a white sample gives a dot
            // as wide as that spacing.
            halfHeight = getHalfHeight(self, luminanceFactor, point.drawHeight);
            // height is being used as a center to edge measurement here
            b.left = point.x - halfHeight;
            b.top = point.y - halfHeight;
            b.right = point.x + halfHeight;
            b.bottom = point.y + halfHeight;
            // There is no default branch, so an unrecognised style leaves this step blank;
            // progress is still reported.
            switch (self.halfTonePointStyle) {
                case CIRCLE:
                    // A full 360-degree sweep painted in FILL style gives a solid disc of radius
                    // halfHeight.
                    self.canvas.drawArc(b, 0, 360, false, fgPaint);
                    break;
                case SQUARE:
                    self.canvas.drawRect(b, fgPaint);
                    break;
                case STAR:
                    // save and restore bracket the transform, so the translate and scale never
                    // carry over to the next point.
                    self.canvas.save();
                    self.canvas.translate(b.centerX(), b.centerY());
                    // scale the unit star to the point size
                    self.canvas.scale(halfHeight * 2.0f, halfHeight * 2.0f);
                    self.canvas.drawPath(STAR_PATH, fgPaint);
                    self.canvas.restore();
                    break;
                case RING:
                    self.canvas.save();
                    self.canvas.translate(b.centerX(), b.centerY());
                    // scale the unit ring to the point size
                    self.canvas.scale(halfHeight * 2.0f, halfHeight * 2.0f);
                    self.canvas.drawArc(ringBounds, 0, 360, false, fgPaint);
                    self.canvas.restore();
                    break;
                // A square of side 2 × halfHeight rotated 45 degrees. Its corners reach halfHeight
                // × √2 from the centre, about 14.1 pixels for a half-height of 10.
                case DIAMOND:
                    self.canvas.save();
                    // move to center so rotation occurs there
                    self.canvas.translate(b.centerX(), b.centerY());
                    self.canvas.rotate(45.0f);
                    // Translating back keeps b in canvas coordinates while the rotation pivots
                    // about its centre.
                    self.canvas.translate(-b.centerX(), -b.centerY());
                    self.canvas.drawRect(b, fgPaint);
                    self.canvas.restore();
                    break;
            }
            progress = path.getProgress();
            if (progress >= 0 && self.task != null)
                self.task.reportProgress(Integer.toString(hashCode()), progress);
        }
    }

    /**
     * Weighted point drawing over the full progress range from 0 to 1.
     */
    public void drawPointPath(Helper self, int[] imageToTile, Paint fgPaint, Path path, int whichColor, boolean invert) {
        drawPointPath(self, imageToTile, fgPaint, path, whichColor, invert, 1.0f, 0.0f);
    }

    /**
     * The same shapes as the four-argument version, with brightness measured through whichColor's
     * channels and optionally inverted. Progress is mapped into the slice from offset to offset +
     * widthFactor.
     */
    public void drawPointPath(Helper self, int[] imageToTile, Paint fgPaint, Path path, int whichColor, boolean invert, float widthFactor, float offset) {
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;
        Point point = new Point(0, 0);
        int whichPixel;
        int pixel;
        int red;
        int green;
        int blue;
        float luminanceFactor;
        float weightRed = (float)Color.red(whichColor)/(float)255;
        float weightGreen = (float)Color.green(whichColor)/(float)255;
        float weightBlue = (float)Color.blue(whichColor)/(float)255;
        // largest possible weighted sum of a single pixel
        float deltaNormalizer = (weightRed + weightGreen + weightBlue) * 765.0f / 3.0f;

        float halfHeight;
        float srcX;
        float srcY;
        RectF b = new RectF();
        // once scaled to the point size, the ring spans 0.75 of it
        RectF ringBounds = new RectF(-0.375f, -0.375f, 0.375f, 0.375f);
        float progress;
        int smoothing = self.smoothing;
        boolean isFluid = self.smoothing != 0;

        float deltaSumLuminance;

        int deltaSamplePointCount;
        if (RING.equals(self.halfTonePointStyle)) {
            fgPaint.setStyle(Paint.Style.STROKE);
            fgPaint.setStrokeWidth(0.4f);
        }
        while (path.hasNext()) {
            path.next(point);

            // map the destination point back onto the source image
            srcX = (point.x) * self.sourceHeight / self.destinationHeight;
            srcY = (point.y) * self.sourceWidth / self.destinationWidth;
            float dx = point.dx;
            float dy = point.dy;

            if (!isFluid) {
                if (srcX < 0) {
                    srcX = 0;
                } else if (srcX >= sourceWidth) {
                    srcX = sourceWidth - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                } else if (srcY >= sourceHeight) {
                    srcY = sourceHeight - 1;
                }
                // get a pixel
                whichPixel = (int) srcX + (int) srcY * sourceWidth;
                // use that to get luminance
                pixel = imageToTile[whichPixel];

                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                luminanceFactor = red * weightRed + green * weightGreen + blue * weightBlue;
                luminanceFactor /= deltaNormalizer;
                // Inversion happens after normalising, so values stay in 0..1. A blue of 200
                // measured through Color.BLUE is 0.784, and inverted it is 0.216, a smaller dot.
                if (invert) {
                    luminanceFactor = 1.0f - luminanceFactor;
                }
            } else {
                // average the samples taken across the point
                deltaSumLuminance = 0;

                deltaSamplePointCount = 0;
                float samplePointDeltaX = dx * self.sourceTileHeight / 20;
                float samplePointDeltaY = dy * self.sourceTileHeight / 20;
                for (int i = -smoothing; i <= smoothing; ++i) {
                    float sampleX = srcX + i * samplePointDeltaX;
                    float sampleY = srcY + i * samplePointDeltaY;
                    if (sampleX < 0) {
                        sampleX = 0;
                    } else if (sampleX >= sourceWidth) {
                        sampleX = sourceWidth - 1;
                    }
                    if (sampleY < 0) {
                        sampleY = 0;
                    } else if (sampleY >= sourceHeight) {
                        sampleY = sourceHeight - 1;
                    }
                    ++deltaSamplePointCount;

                    // get a pixel
                    whichPixel = (int) sampleX + (int) sampleY * sourceWidth;
                    // use that to get luminance
                    pixel = imageToTile[whichPixel];

                    red = Color.red(pixel);
                    green = Color.green(pixel);
                    blue = Color.blue(pixel);
                    deltaSumLuminance += red * weightRed + green * weightGreen + blue * weightBlue;
                }
                // In the averaged branch the sum is normalised by the sample count first and then
                // inverted, giving the same range as the single-pixel branch.
                luminanceFactor = deltaSumLuminance;
                if (deltaSamplePointCount >= 0) {
                    luminanceFactor /= deltaNormalizer * deltaSamplePointCount;
                    if (invert) {
                        luminanceFactor = 1.0f - luminanceFactor;
                    }
                }
            }
            halfHeight = getHalfHeight(self, luminanceFactor, point.drawHeight);
            // height is being used as a center to edge measurement here
            b.left = point.x - halfHeight;
            b.top = point.y - halfHeight;
            b.right = point.x + halfHeight;
            b.bottom = point.y + halfHeight;
            switch (self.halfTonePointStyle) {
                case CIRCLE:
                    self.canvas.drawArc(b, 0, 360, false, fgPaint);
                    break;
                case SQUARE:
                    self.canvas.drawRect(b, fgPaint);
                    break;
                case STAR:
                    self.canvas.save();
                    self.canvas.translate(b.centerX(), b.centerY());
                    // scale the unit star to the point size
                    self.canvas.scale(halfHeight * 2.0f, halfHeight * 2.0f);
                    self.canvas.drawPath(STAR_PATH, fgPaint);
                    self.canvas.restore();
                    break;
                case RING:
                    self.canvas.save();
                    self.canvas.translate(b.centerX(), b.centerY());
                    // scale the unit ring to the point size
                    self.canvas.scale(halfHeight * 2.0f, halfHeight * 2.0f);
                    self.canvas.drawArc(ringBounds, 0, 360, false, fgPaint);
                    self.canvas.restore();
                    break;
                case DIAMOND:
                    self.canvas.save();
                    // move to center so rotation occurs there
                    self.canvas.translate(b.centerX(), b.centerY());
                    self.canvas.rotate(45.0f);
                    self.canvas.translate(-b.centerX(), -b.centerY());
                    self.canvas.drawRect(b, fgPaint);
                    self.canvas.restore();
                    break;
            }
            progress = path.getProgress();
            if (progress >= 0 && self.task != null)
                self.task.reportProgress(Integer.toString(hashCode()), offset + (progress * widthFactor));
        }
    }

    /**
     * Draws horizontal ribbons straight onto the canvas without a Path. Rows sit one tile apart,
     * starting half a tile down. Each row takes one sample per destination column and fills a
     * polygon built from both edges, as drawLinePath does for a track.
     */
    public void drawStraight(Helper self, int[] imageToTile, Paint fgPaint) {
        // The first row centre is half a tile down, 20 for 40-pixel tiles, followed by 60, 100 and
        // so on while it stays below destinationHeight.
        float offsetY = self.destinationTileHeight / 2;
        float srcX;
        int x;
        int whichPixel;
        int pixel;
        int red;
        int green;
        int blue;
        float deltaY;
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;

        // go down the page, line by line
        List<PointF> side1;
        List<PointF> side2;
        // half-height of point at position x,y
        float halfHeight = 0;
        fgPaint.setStyle(Paint.Style.FILL);
        while (offsetY < self.destinationHeight) {
            // Source row for this band: destination row 60 of 1500, over a 750-row source, is row
            // 30.
            deltaY = self.sourceHeight * offsetY / self.destinationHeight;
            side1 = new ArrayList<>();
            side2 = new ArrayList<>();
            for (x = 0; x < self.destinationWidth; ++x) {
                // sourceWidth × x / destinationWidth is evaluated in ints before it becomes a
                // float, so it is already a whole column; x = 3 with 1000 source and 2000
                // destination columns gives 1.
                srcX = self.sourceWidth * x / self.destinationWidth;
                whichPixel = (int)srcX + (int)deltaY * sourceWidth;
                // whichPixel is only used after this bounds check, so out-of-range positions never
                // index the array.
                if ((int)(srcX) < sourceWidth && (int)(deltaY) < sourceHeight && srcX >= 0 && deltaY >= 0) {
                    pixel = imageToTile[whichPixel];
                } else {
                    // Out-of-range samples count as black, which gives the minimum width.
                    pixel = Color.BLACK;
                }

                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                float sample = (float)(red + green + blue) / 765.0f;
                halfHeight = getHalfHeight(self, sample, self.destinationTileHeight);
                side1.add(new PointF((float)x, offsetY - halfHeight));
                side2.add(new PointF((float)x, offsetY + halfHeight));
            }
            int len = side1.size();
            if (len >= 2) {
                android.graphics.Path p = new android.graphics.Path();
                PointF pointF = side1.get(0);
                p.moveTo(pointF.x, pointF.y);

                for (int i=1; i<len; ++i) {
                    pointF = side1.get(i);
                    p.lineTo(pointF.x, pointF.y);
                }
                for (int i=len-1; i>=0; --i) {
                    pointF = side2.get(i);
                    p.lineTo(pointF.x, pointF.y);
                }
                pointF = side1.get(0);
                p.lineTo(pointF.x, pointF.y);
                p.close();
                self.canvas.drawPath(p, fgPaint);
            }
            // destinationWidth cancels, leaving offsetY / destinationHeight, so the first row of
            // 40-pixel tiles in a 1500-pixel image reports about 0.013.
            float progress = self.destinationWidth * offsetY / (self.destinationWidth * self.destinationHeight);
            if (self.task != null) {
                self.task.reportProgress(Integer.toString(hashCode()), progress);
            }
            offsetY += self.destinationTileHeight;
        }
    }

    /**
     * Draws vertical dashes column by column. In each column the first dash sits at a cosine
     * offset and the rest follow one tile apart down to the bottom. The length of each dash is set
     * by the brightness beneath it.
     */
    public void drawWave(Helper self, int[] imageToTile, Paint fgPaint) {
        float offsetY;
        float srcX;
        float srcY;
        int whichPixel;
        int pixel;
        int red;
        int green;
        int blue;
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;

        float halfHeight;
        float deltaY;
        for (int x=0; x<self.destinationWidth; ++x) {
            srcX = self.sourceWidth * x / self.destinationWidth;
            // the first line is shifted along a cosine wave, the following ones are a tile apart
            deltaY = (float) (self.destinationTileHeight * 3.0f * Math.cos(x * (6 * Math.PI / self.destinationWidth)));
            // The cosine argument reaches 6π at the right edge, so the first centres ripple
            // through three full periods. At x = 0 the first centre is half a tile plus three
            // tiles down, 140 pixels for 40-pixel tiles.
            offsetY = self.destinationTileHeight / 2;
            // Where the cosine is negative, the first centre can fall above the image; the bounds
            // check below turns those positions into black samples.
            while (true) {
                offsetY += deltaY;
                if (!(offsetY < self.destinationHeight)) {
                    break;
                }
                srcY = self.sourceHeight * offsetY / self.destinationHeight;
                if ((int) (srcX) < sourceWidth && (int) (srcY) < sourceHeight && srcX >= 0 && srcY >= 0) {
                    whichPixel = (int) srcX + ((int) (srcY)) * sourceWidth;
                    pixel = imageToTile[whichPixel];
                } else {
                    pixel = Color.BLACK;
                }

                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);
                float sample = (float) (red + green + blue) / 765.0f;
                halfHeight = getHalfHeight(self, sample, self.destinationTileHeight);
                self.canvas.drawLine(x, offsetY-halfHeight,
                                          x, offsetY+halfHeight, fgPaint);
                // After the first step, each further centre sits exactly one tile below the last.
                deltaY = self.destinationTileHeight;
            }
            // Progress is the fraction of columns finished.
            float progress = (float)x/(float)self.destinationWidth;
            if (self.task != null) {
                self.task.reportProgress(Integer.toString(hashCode()), progress);
            }
        }
    }

    /**
     * Draws concentric rings about the image centre, one tile apart, from half a tile out to half
     * the diagonal. Around each ring it steps about one pixel of arc at a time and draws a radial
     * dash whose length follows the brightness there.
     */
    public void drawCircular(Helper self, int[] imageToTile, Paint fgPaint) {
        // Integer division happens before the float conversion, so a 1001-pixel width gives a
        // centre x of 500.
        float widthHalf = self.destinationWidth / 2;
        float heightHalf = self.destinationHeight / 2;
        int sourceWidth = self.sourceWidth;
        int sourceHeight = self.sourceHeight;

        float radius;
        float thetaInc;
        float theta;

        // max radius can probably be less than this
        float maxRadius = (float) Math.sqrt(
                self.destinationHeight * self.destinationHeight + self.destinationWidth * self.destinationWidth) / 2;
        float srcX;
        float srcY;
        float pointOffsetX;
        float pointOffsetY;
        float halfHeight;

        // For a 40-pixel tile the first ring has radius 20 and a step of 1/20 rad, about 126
        // dashes; at radius 100 the step is 0.01 rad, about 629 dashes.
        radius = self.destinationTileHeight / 2;
        while (radius < maxRadius) {
            // 1 per pixel, smaller for larger radius
            thetaInc = (radius == 0) ? (float) (2 * Math.PI) : 1 / radius;
            theta = 0;
            while (theta < (2 * Math.PI)) {
                float cosTheta = (float) Math.cos(theta);
                float sinTheta = (float) Math.sin(theta);
                float x = widthHalf + radius * cosTheta;
                float y = heightHalf + radius * sinTheta;

                srcX = self.sourceWidth * x / self.destinationWidth;
                srcY = self.sourceHeight * y / self.destinationHeight;

                int pixel;
                // Positions outside the image read as black, including the parts of rings whose
                // radius runs past the nearer edge.
                if (srcX < sourceWidth && srcY < sourceHeight && srcX >= 0 && srcY >= 0) {
                    pixel = imageToTile[(int) srcX + (int) srcY * sourceWidth];
                } else {
                    pixel = Color.BLACK;
                }

                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                halfHeight = getHalfHeight(self, (float) (red + green + blue) / 765.0f, self.destinationTileHeight);
                pointOffsetX = cosTheta * halfHeight;
                pointOffsetY = halfHeight * sinTheta;
                // Each dash runs along the radius, centred on the ring.
                self.canvas.drawLine(x - pointOffsetX, y - pointOffsetY, x + pointOffsetX, y + pointOffsetY, fgPaint);
                theta += thetaInc;
            }
            float progress = radius / maxRadius;
            if (self.task != null) {
                self.task.reportProgress(Integer.toString(hashCode()), progress);
            }
            radius += self.destinationTileHeight;
        }
    }

    /**
     * Contract between the geometry classes and the drawers. While hasNext is true, next fills the
     * caller's Point with a position, a unit normal (dx, dy), a draw height and whether the point
     * ends a track. getProgress is read right after next and must be negative whenever no report
     * is wanted.
     */
    public interface Path {
        boolean hasNext();

        /**
         * Overwrites every field of the given Point, so one Point can serve the whole path.
         */
        void next(Point point);

        /**
         * Values from 0 to 1 are reported; every implementation here returns -1 between track
         * starts.
         */
        float getProgress();
    }

    /**
     * Mutable carrier for one path step.
     */
    static public class Point {
        /**
         * True on the last point of a track; drawLinePath then closes and fills the ribbon.
         */
        public boolean newLine;
        public float drawHeight;
        public float x;
        public float y;
        /**
         * Unit vector across the track, along which the ribbon edges are offset and the smoothing
         * samples are spread.
         */
        public float dx;
        public float dy;

        /**
         * Leaves dx and dy at 0 and newLine true; the drawers use this form and let next fill in
         * the rest.
         */
        public Point(float _x, float _y) {
            newLine = true;
            x = _x;
            y = _y;
            drawHeight = 0;
        }

        public Point(float _x, float _y, float slopex, float slopey, float h) {
            newLine = true;
            x = _x;
            y = _y;
            dx = slopex;
            dy = slopey;
            drawHeight = h;
        }
    }

    /**
     * Emits points around concentric rings. Within a ring the angle grows by 1/r, about one pixel
     * of arc. Once past a full turn the point is flagged newLine, the radius grows by deltaRadius,
     * and deltaRadius is multiplied by the widening factor. With a widening of 2 and a 40-pixel
     * line height, the rings sit at radii 20, 60, 140 and 300.
     */
    static public class CircularPath implements Path {
        public boolean done;
        float width;
        float height;
        float centerX;
        float centerY;
        float maxRadius;
        // current angle
        float angle;
        float deltaAngle;
        // initially the line height, multiplied by the widening factor on each new loop
        float deltaRadius;
        // radius of the current track
        float r;
        float lineHeight;
        float wideningFactor;
        float dx;
        float dy;

        /**
         * Centred on the image, with maxRadius equal to half the diagonal (1250 for 2000 × 1500),
         * so the last ring reaches the corners.
         */
        public CircularPath(float _width, float _height, float _lineHeight, float _wideningFactor) {
            angle = 0;
            done = false;
            width = _width;
            height = _height;
            centerX = width / 2;
            centerY = height / 2;
            lineHeight = _lineHeight;
            maxRadius = (float) Math.sqrt(width * width + height * height) / 2;
            wideningFactor = _wideningFactor;
            deltaRadius = lineHeight;
            r = lineHeight / 2;
            deltaAngle = 1 / r;
        }

        /**
         * The centre is given as fractions of the size, and maxRadius becomes the distance to the
         * farthest corner. A centre of (0.5, 0.33) on a 900 × 900 image is (450, 297) and reaches
         * about 752.
         */
        public CircularPath(float _width, float _height, float _lineHeight, float _wideningFactor,
                            float _xCenter, float _yCenter) {
            angle = 0;
            done = false;
            width = _width;
            height = _height;
            centerX = _xCenter * width;
            centerY = _yCenter * height;
            lineHeight = _lineHeight;
            float maxX = Math.max(centerX, width - centerX);
            float maxY = Math.max(centerY, height - centerY);
            maxRadius = (float) Math.sqrt(maxX * maxX + maxY * maxY);
            wideningFactor = _wideningFactor;
            deltaRadius = lineHeight;
            r = lineHeight / 2;
            deltaAngle = 1 / r;
        }

        public boolean hasNext() {
            return !done;
        }

        /**
         * angle is exactly 0 only between rings, so progress is reported once per ring, as the
         * fraction of maxRadius reached.
         */
        public float getProgress() {
            if (angle == 0) {
                return r / maxRadius;
            }
            return -1;
        }

        public void next(Point point) {
            dx = (float) Math.cos(angle);
            dy = (float) Math.sin(angle);
            point.x = centerX + r * dx;
            point.y = centerY + r * dy;
            point.dx = dx;
            point.dy = dy;
            // The draw height equals the gap from the previous ring to this one: with a widening
            // of 2 and a line height of 40, the ring at 140 gets 80. The first ring gets 40
            // divided by the widening.
            point.drawHeight = deltaRadius / wideningFactor;
            angle += deltaAngle;
            // The point just emitted already lies past 2π, so the ribbon overlaps its start and
            // closes without a gap.
            if (angle > (2 * Math.PI + deltaAngle)) {
                point.newLine = true;
                angle = 0;
                r += deltaRadius;
                // The angle step uses the new radius and is set before deltaRadius grows for the
                // following ring.
                deltaAngle = 1 / r;
                deltaRadius *= wideningFactor;
                // done is set as soon as the new radius reaches maxRadius, so no ring at or beyond
                // that radius is emitted.
                if (r >= maxRadius) {
                    done = true;
                }
            } else {
                point.newLine = false;
            }
        }
    }

    /**
     * Ring layout for dots. It works like CircularPath, but the angle step is about deltaRadius /
     * r, which keeps neighbouring dots about one ring spacing apart. The step is rounded so each
     * ring holds a whole number of dots.
     */
    static public class CircularPointPath implements Path {
        public boolean done;
        float width;
        float height;
        float centerX;
        float centerY;
        float maxRadius;
        // current angle
        float angle;
        float deltaAngle;
        // initially the line height, multiplied by the widening factor on each new loop
        float deltaRadius;
        // radius of the current track
        float r;
        float lineHeight;
        float wideningFactor;
        float dx;
        float dy;

        public CircularPointPath(float _width, float _height, float _lineHeight, float _wideningFactor) {
            angle = 0;
            done = false;
            width = _width;
            height = _height;
            centerX = width / 2;
            centerY = height / 2;
            lineHeight = _lineHeight;
            maxRadius = (float) Math.sqrt(width * width + height * height) / 2;
            wideningFactor = _wideningFactor;
            deltaRadius = lineHeight;
            r = lineHeight / 2;
            // At the start r = 20 and deltaRadius = 40 for a 40-pixel line height, so the raw step
            // of 2 rad becomes 2π / 3 after rounding, giving three dots on the first ring.
            deltaAngle = getDeltaAngle(r, 1 / r * deltaRadius);
        }

        public CircularPointPath(float _width, float _height, float _lineHeight, float _wideningFactor,
                                 float _xCenter, float _yCenter) {
            angle = 0;
            done = false;
            width = _width;
            height = _height;
            centerX = _xCenter * width;
            centerY = _yCenter * height;
            lineHeight = _lineHeight;
            float maxX = Math.max(centerX, width - centerX);
            float maxY = Math.max(centerY, height - centerY);
            maxRadius = (float) Math.sqrt(maxX * maxX + maxY * maxY);
            wideningFactor = _wideningFactor;
            deltaRadius = lineHeight;
            r = lineHeight / 2;
            deltaAngle = getDeltaAngle(r, 1 / r * deltaRadius);
        }

        public boolean hasNext() {
            return !done;
        }

        public float getProgress() {
            if (angle == 0) {
                return r / maxRadius;
            }
            return -1;
        }

        /**
         * Rounds the angle step so that a whole number of points fits into one full turn.
         */
        public float getDeltaAngle(float r, float deltaAngle) {
            // A raw step of 0.5 rad gives 2π / 0.5 ≈ 12.57, which rounds to 13 points, so the step
            // becomes about 0.483 rad. A raw step above 4π rounds to zero points, and the division
            // yields infinity.
            return (float) ((2 * Math.PI) / (int) (Math.round((2 * Math.PI) / deltaAngle)));
        }

        public void next(Point point) {
            dx = (float) Math.cos(angle);
            dy = (float) Math.sin(angle);
            point.x = centerX + r * dx;
            point.y = centerY + r * dy;
            point.dx = dx;
            point.dy = dy;
            point.drawHeight = deltaRadius / wideningFactor;
            angle += deltaAngle;
            if (angle > (2 * Math.PI + deltaAngle)) {
                point.newLine = true;
                angle = 0;
                r += deltaRadius;
                // Recomputed with the old deltaRadius, before it is widened, just as CircularPath
                // recomputes 1 / r.
                deltaAngle = getDeltaAngle(r, 1 / r * deltaRadius);
                deltaRadius *= wideningFactor;
                if (r >= maxRadius) {
                    done = true;
                }
            } else {
                point.newLine = false;
            }
        }
    }

    /**
     * Emits dots along one continuous spiral. Each step advances the angle by about deltaRadius /
     * r, so the dots stay about one spacing apart along the curve. The radius grows in proportion,
     * adding deltaRadius per full turn. Tracks never end, so newLine is always false.
     */
    static public class SpiralPointPath implements Path {
        float r;
        public boolean done;
        float width;
        float height;
        float centerX;
        float centerY;
        float maxRadius;
        // current angle
        float angle;
        float deltaAngle;
        // initially the line height, multiplied by the widening factor at each step
        float deltaRadius;

        float lineHeight;
        float wideningFactor;
        float dx;
        float dy;

        public SpiralPointPath(float _width, float _height, float _lineHeight, float _wideningFactor) {
            angle = 0;
            done = false;
            width = _width;
            height = _height;
            centerX = width / 2;
            centerY = height / 2;
            lineHeight = _lineHeight;
            maxRadius = (float) Math.sqrt(width * width + height * height) / 2;
            wideningFactor = _wideningFactor;
            deltaRadius = lineHeight;
            r = lineHeight / 2;
            // angle step giving roughly one line height along the arc
            deltaAngle = 1 / r * deltaRadius;
        }

        public SpiralPointPath(float _width, float _height, float _lineHeight, float _wideningFactor,
                               float _xCenter, float _yCenter) {
            angle = 0;
            done = false;
            width = _width;
            height = _height;
            centerX = _xCenter * width;
            centerY = _yCenter * height;
            lineHeight = _lineHeight;
            float maxX = Math.max(centerX, width - centerX);
            float maxY = Math.max(centerY, height - centerY);
            maxRadius = (float) Math.sqrt(maxX * maxX + maxY * maxY);
            wideningFactor = _wideningFactor;
            deltaRadius = lineHeight;
            r = lineHeight / 2;
            // angle step giving roughly one line height along the arc
            deltaAngle = 1 / r * deltaRadius;
        }

        public boolean hasNext() {
            return !done;
        }

        public float getProgress() {
            if (angle == 0) {
                return r / maxRadius;
            }
            return -1;
        }

        public void next(Point point) {
            dx = (float) Math.cos(angle);
            dy = (float) Math.sin(angle);
            point.x = centerX + r * dx;
            point.y = centerY + r * dy;
            point.dx = dx;
            point.dy = dy;
            point.drawHeight = deltaRadius / wideningFactor;
            // With a 40-pixel line height, a step from r = 20 turns 2 rad and grows the radius by
            // 2 × 40 / 2π ≈ 12.7, to about 32.7. The next step then shrinks to 40 / 32.7 ≈ 1.22
            // rad.
            angle += deltaAngle;
            // the radius grows by deltaRadius per full turn
            r += (deltaAngle * deltaRadius / (2*Math.PI));
            deltaAngle = 1 / r * deltaRadius;
            // Widening applies on every step, not once per turn, so any factor other than 1
            // compounds quickly: 1.01 doubles the spacing in about 70 steps.
            deltaRadius *= wideningFactor;
            if (r >= maxRadius) {
                done = true;
            }
            point.newLine = false;
        }
    }

    /**
     * Scans parallel rows across a box that contains the image after rotation. x advances one
     * pixel per step, rows are lineHeight apart, and the last point of each row is flagged
     * newLine. Points are rotated about the box centre, which is placed on the image centre, so
     * rotated rows still cover the whole image.
     */
    static public class StraightPath implements Path {
        public boolean done;
        float width;
        float height;
        float x;
        float y;
        float lineHeight;
        float dx;
        float dy;

        float angle;
        // rotation applied to the axis-aligned lines of the extended box
        float cosa;
        float sina;
        float extWidth;
        float extHeight;
        float cx;
        float cy;
        float extCx;
        float extCy;

        public StraightPath(float _width, float _height, float _lineHeight, float degreesAngle) {
            x = 0;
            y = lineHeight / 2;
            done = false;
            width = _width;
            height = _height;
            lineHeight = _lineHeight;
            angle = (float)(Math.PI * degreesAngle / 180.0f);
            // At angle 0 the normal is the cosine and sine of 90 degrees, about (0, 1), pointing
            // straight down the canvas.
            dx = (float) Math.cos(angle + Math.PI/2);
            dy = (float) Math.sin(angle + Math.PI/2);
            // The extended box is the bounding box of the image turned by the angle: 1000 × 500 at
            // 90 degrees gives 500 × 1000, and at 45 degrees about 1061 × 1061.
            if (degreesAngle != 0) {
                // bounding box of the rotated image
                extWidth = (float)(Math.abs(Math.sin(angle) * height) + Math.abs(Math.cos(angle) * width));
                extHeight = (float)(Math.abs(Math.cos(angle) * height) + Math.abs(Math.sin(angle) * width));
                cx = width / 2;
                cy = height / 2;
                extCx = extWidth / 2;
                extCy = extHeight / 2;
                cosa = (float)Math.cos(angle);
                sina = (float)Math.sin(angle);
                Log.d(TAG, "StraightPath: extWidth=" + extWidth + " extHeight=" + extHeight + " cosa=" + cosa + " sina=" + sina);
            } else {
                extWidth = width;
                extHeight = height;
            }
        }

        public boolean hasNext() {
            return !done;
        }

        /**
         * x returns to exactly 0 only at a row change, so progress is reported once per row, as
         * the fraction of the box height covered.
         */
        public float getProgress() {
            if (x == 0) {
                return y / extHeight;
            }
            return -1;
        }

        public void next(Point point) {
            if (angle != 0) {
                // rotate around the center of the extended box, which maps onto the center of the image
                point.x = (x - extCx) * cosa - (y - extCy) * sina + cx;
                point.y = (x - extCx) * sina + (y - extCy) * cosa + cy;
                // The rows run along (cosa, sina), so (sina, -cosa) is their unit normal.
                point.dx = sina;
                point.dy = -cosa;
                point.drawHeight = lineHeight;
            } else {
                point.x = x;
                point.y = y;
                point.dx = dx;
                point.dy = dy;
                point.drawHeight = lineHeight;
            }
            x += 1.0d;
            // A row of width 1000 emits points at x = 0 to 999, and the point at 999 carries
            // newLine.
            if (x >= extWidth) {
                point.newLine = true;
                x = 0;
                y += lineHeight;
                // done is set once the next row would start at or past the box height, so the row
                // just finished is the last one.
                if (y >= extHeight) {
                    done = true;
                }
            } else {
                point.newLine = false;
            }
            if (point.newLine) {
                Log.d(TAG, "next point x=" + x + " y=" + y + " extWidth=" + extWidth + " extHeight=" + extHeight);
            }
        }
    }

    /**
     * The same row scan as StraightPath, except that each row is displaced by a cosine of x and
     * the scanned height is increased by twice the wave height.
     */
    static public class WavePath implements Path {
        public boolean done;
        float x = 0;
        float y;
        float width;
        float height;
        float lineHeight;
        float angle;
        float waveHeight;
        float frequency;
        float amplitude;
        float dx;
        float dy;
        float extWidth;
        float extHeight;
        float cx;
        float cy;
        float extCx;
        float extCy;
        float cosa;
        float sina;

        public WavePath(float _width, float _height, float _lineHeight, float degreesAngle, float amplitude, float frequency) {

            y = lineHeight / 2;
            done = false;
            // The wave height is a fraction of the shorter side: 0.02 of a 2000 × 1500 image is 30
            // pixels, so the scanned height becomes 1560.
            waveHeight = Math.min(_width, _height) * amplitude;
            _height += waveHeight * 2;
            width = _width;
            height = _height;
            lineHeight = _lineHeight;
            angle = (float)(Math.PI * degreesAngle / 180.0f);
            this.amplitude = amplitude;
            this.frequency = frequency;
            dx = (float) Math.cos(angle + Math.PI/2);
            dy = (float) Math.sin(angle + Math.PI/2);
            // begin up above the image a ways and continue down in increments of lineHeight
            y = 0;
            if (degreesAngle != 0) {
                // bounding box of the rotated image
                extWidth = (float)(Math.abs(Math.sin(angle) * height) + Math.abs(Math.cos(angle) * width));
                extHeight = (float)(Math.abs(Math.cos(angle) * height) + Math.abs(Math.sin(angle) * width));
                cx = _width / 2;
                cy = _height / 2;
                extCx = extWidth / 2;
                extCy = extHeight / 2;
                cosa = (float)Math.cos(angle);
                sina = (float)Math.sin(angle);
                Log.d(TAG, "StraightPath: extWidth=" + extWidth + " extHeight=" + extHeight + " cosa=" + cosa + " sina=" + sina);
            } else {
                extWidth = width;
                extHeight = height;
                // no need for axis rotation
            }
        }

        public boolean hasNext() {
            return !done;
        }

        public float getProgress() {
            if (x == 0) {
                return y / extHeight;
            }
            return -1;
        }

        public void next(Point point) {
            if (angle == 0) {
                point.x = x;
                // Row y is lifted by amplitude × height and then follows the cosine. With the
                // numbers above that is 0.02 × 1560 = 31.2 up and ±30 around it, so the first row
                // at x = 0 sits at about -1.2. The argument reaches frequency × π at the far edge,
                // five full periods for a frequency of 10.
                point.y = (float) (y - amplitude * height + waveHeight * Math.cos(x * frequency * Math.PI / width));
                point.dx = dx;
                point.dy = dy;
                point.drawHeight = lineHeight;
            } else {
                // rotate around the center of the extended box, which maps onto the center of the image
                float nonRotatedX = x;
                float nonRotatedY = (float) (y - amplitude * height + waveHeight * Math.cos(x * frequency * Math.PI / width));
                point.x = (nonRotatedX - extCx) * cosa - (nonRotatedY - extCy) * sina + cx;
                point.y = (nonRotatedX - extCx) * sina + (nonRotatedY - extCy) * cosa + cy;
                // This is the normal of the rotated row direction. It ignores the slope of the
                // wave, so ribbons widen across the rotated row rather than across the curve.
                point.dx = sina;
                point.dy = -cosa;
                point.drawHeight = lineHeight;
            }
            ++x;
            // Rows wrap, flag newLine and end exactly as in StraightPath.
            if (x >= extWidth) {
                point.newLine = true;
                x = 0;
                y += lineHeight;
                if (y >= extHeight) {
                    done = true;
                }
            } else {
                point.newLine = false;
            }
        }
    }

    /**
     * Visits the centres of a columnWidth × lineHeight lattice row by row, starting half a cell
     * in. When an angle is set it rotates them about the image centre as StraightPath does. The
     * last centre of each row is flagged newLine.
     */
    static public class GridPath implements Path {
        public boolean done;
        float width;
        float height;
        float x;
        float y;
        float columnWidth;
        float lineHeight;
        float angle;
        float dx;
        float dy;
        float extWidth;
        float extHeight;
        float cx;
        float cy;
        float extCx;
        float extCy;
        float cosa;
        float sina;

        public GridPath(float _width, float _height, float _columnWidth, float _lineHeight, float degreesAngle) {
            done = false;
            width = _width;
            height = _height;
            columnWidth = _columnWidth;
            lineHeight = _lineHeight;
            angle = (float)(Math.PI * degreesAngle / 180.0f);
            dx = (float) Math.cos(angle + Math.PI/2);
            dy = (float) Math.sin(angle + Math.PI/2);
            // Starting half a cell in puts the first dot at the centre of the first cell.
            x = columnWidth / 2;
            y = lineHeight / 2;
            if (degreesAngle != 0) {
                // bounding box of the rotated image
                extWidth = (float)(Math.abs(Math.sin(angle) * height) + Math.abs(Math.cos(angle) * width));
                extHeight = (float)(Math.abs(Math.cos(angle) * height) + Math.abs(Math.sin(angle) * width));
                cx = width / 2;
                cy = height / 2;
                extCx = extWidth / 2;
                extCy = extHeight / 2;
                cosa = (float)Math.cos(angle);
                sina = (float)Math.sin(angle);
                Log.d(TAG, "StraightPath: extWidth=" + extWidth + " extHeight=" + extHeight + " cosa=" + cosa + " sina=" + sina);
            } else {
                extWidth = width;
                extHeight = height;
                // no need for axis rotation
            }
        }

        public boolean hasNext() {
            return !done;
        }

        public float getProgress() {
            if (x == 0) {
                return y / extHeight;
            }
            return -1;
        }

        public void next(Point point) {
            if (angle == 0) {
                point.x = x;
                point.y = y;
                point.dx = dx;
                point.dy = dy;
                point.drawHeight = lineHeight;
            } else {
                // rotate around the center of the extended box, which maps onto the center of the image
                point.x = (x - extCx) * cosa - (y - extCy) * sina + cx;
                point.y = (x - extCx) * sina + (y - extCy) * cosa + cy;
                point.dx = sina;
                point.dy = -cosa;
                point.drawHeight = lineHeight;
            }
            x += columnWidth;
            // A row ends once the left edge of the next cell would be at or past extWidth. For a
            // width of 100 and 40-pixel columns the centres are 20, 60 and 100, and the last is
            // flagged newLine.
            if (x - columnWidth/2 >= extWidth) {
                point.newLine = true;
                x = columnWidth / 2;
                y += lineHeight;
                // The same half-cell test ends the grid after the row whose successor would start
                // at or past the box height.
                if (y - lineHeight/2 >= extHeight) {
                    done = true;
                }
            } else {
                point.newLine = false;
            }
        }
    }

    /**
     * Returns true whatever mode is chosen.
     */
    @Override
    public boolean isBlendable() {
        return true;
    }

    /**
     * A fixed identifier for this filter, independent of its arguments.
     */
    @Override
    public String getName() {
        return "halftone";
    }

    /**
     * Returns a fresh Halftone after running the inherited copyChildren on it; the default
     * arguments from create are not applied here.
     */
    @Override
    public Filter copy() {
        Halftone out = new Halftone();
        copyChildren(out);
        return out;
    }

    /**
     * Returns false for every mode.
     */
    @Override
    public boolean selfReports() {
        return false;
    }
}
