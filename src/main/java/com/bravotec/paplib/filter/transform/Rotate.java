/*
 * A rotation filter whose output is the bounding box of the turned picture. getOutputSize computes
 * that box from the angle's pre-value and hands it to ImageTransform's own sizing along with
 * maxDim. eval computes the same box from the evaluated angle and draws the source into it through
 * a matrix. Both go through getRotatedBox, so the two sizes agree.
 */
package com.bravotec.paplib.filter.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Dimensions;

import java.util.HashMap;

/**
 * Turns the source about its centre by "angle_in_degrees" (clockwise on screen). The result is the
 * box that holds the whole turned picture: the same size for 180 degrees, width and height swapped
 * for 90, larger for the angles in between, with transparent corners.
 */
public class Rotate extends ImageTransform {

    public static final String ANGLE_IN_DEGREES = "angle_in_degrees";

    public Rotate() {
    }

    public static Rotate create(Filter source, float angleInDegrees) {
        Rotate rotate = new Rotate();
        rotate.setArg(SOURCE, source);
        rotate.setArg(ANGLE_IN_DEGREES, angleInDegrees);
        return rotate;
    }

    @Override
    public String getName() {
        return "rotate";
    }

    @Override
    public Filter copy() {
        Rotate copy = new Rotate();
        copyChildren(copy);
        return copy;
    }

    @Override
    public Bitmap eval(Task task, Bitmap in, float ratioWidth, float ratioHeight, HashMap<String, Value> args, String sha1,
                       EvalContext evalContext) throws EvalException {
        // With no angle arg the angle is 0, which gives a box equal to the source.
        float angle = getFloat(ANGLE_IN_DEGREES, args, 0f);
        Dimensions box = getRotatedBox(in.getWidth(), in.getHeight(), angle);

        Matrix matrix = new Matrix();
        // The order matters: move the source's centre to the origin, turn it there, then move it
        // to the box's centre. Turning first would swing the picture about its top-left corner.
        matrix.postTranslate(-in.getWidth() / 2f, -in.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postTranslate(box.width / 2f, box.height / 2f);

        Bitmap result = evalContext.getWritableBitmap(sha1, box.width, box.height);
        Canvas canvas = new Canvas(result);
        // Clearing first makes every pixel outside the turned picture transparent, whatever the
        // bitmap from getWritableBitmap held.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        // Antialiasing and bitmap filtering smooth the turned edges and the resampled pixels.
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(in, matrix, paint);
        return result;
    }

    @Override
    public Dimensions getOutputSize(int sourceWidth, int sourceHeight, int maxDim, HashMap<String, PreValue> children) {
        Dimensions box = getRotatedBox(sourceWidth, sourceHeight, getFloatPreValue(ANGLE_IN_DEGREES, children, 0f));
        // The rotated box, not the source size, is what ImageTransform's sizing receives.
        return super.getOutputSize(box.width, box.height, maxDim, children);
    }

    /**
     * The size of the box that holds a w x h picture turned by the angle.
     */
    public static Dimensions getRotatedBox(int w, int h, float angleInDegrees) {
        // The absolute values give the same box for negative angles and for every quadrant. A
        // 400x300 picture gives 300x400 at 90 degrees. At 45 degrees both sides are round(700 x
        // 0.7071) = 495, and at 180 it stays 400x300.
        double a = Math.toRadians(angleInDegrees);
        double cos = Math.abs(Math.cos(a));
        double sin = Math.abs(Math.sin(a));
        return new Dimensions((int) Math.round(w * cos + h * sin), (int) Math.round(w * sin + h * cos));
    }
}
