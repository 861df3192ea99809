package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Dimensions;

import java.util.HashMap;

public class CroppedImage extends ImageTransform {
    @Override
    public String getName() {
        return "crop";
    }

    @Override
    public Bitmap eval(Task task, Bitmap input_image, float ratioWidth, float ratioHeight, HashMap<String, Value> children,
            String sha1, EvalContext context) throws EvalException {

        float w = input_image.getWidth();
        // All four coordinates are fractions of the width, y included. For example, a 200x100
        // image with y2=0.5 gives row 100.
        int x1 = Math.round(getFloat("x1", children, 0) * w);
        int x2 = Math.round(getFloat("x2", children, 0) * w);
        // The default y1 of 0 is the top row of the image.
        int y1 = Math.round(getFloat("y1", children, 0) * w);
        int y2 = Math.round(getFloat("y2", children, input_image.getHeight() / w) * w);

        // Sanity check the crop rectangle
        if (x1 >= x2 || y1 >= y2 || x1 < 0 || y1 < 0 || x2 > input_image.getWidth() || y2 > input_image.getHeight()) {
            return input_image;
        }
        Bitmap output = Bitmap.createBitmap(x2 - x1, y2 - y1, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);

        c.drawBitmap(input_image, new Rect(x1, y1, x2, y2), new Rect(0, 0, output.getWidth(), output.getHeight()), null);

        return output;
    }

    /**
     * Returns the size of the cropped output, or the input size if the crop rectangle is invalid.
     *
     * @param sourceWidth  the input width
     * @param sourceHeight the input height
     * @param maxDim       unused here
     * @param preValues a "signatures look-up dictionary" for preEval results
     * @return the width and height of the output in pixels
     */
    @Override
    public Dimensions getOutputSize(int sourceWidth, int sourceHeight, int maxDim, HashMap<String, PreValue> preValues) {
        float w = sourceWidth;
        int x1 = Math.round(this.getPreValue(Float.class, "x1", preValues, 0f) * w);
        int x2 = Math.round(this.getPreValue(Float.class, "x2", preValues, 0f) * w);
        int y1 = Math.round(this.getPreValue(Float.class, "y1", preValues, 0f) * w);
        // This mirrors the checks in eval so the predicted size matches the bitmap eval returns.
        int y2 = Math.round(this.getPreValue(Float.class, "y2", preValues, sourceHeight / w) * w);

        // Sanity check the crop rectangle
        if (x1 >= x2 || y1 >= y2 || x1 < 0 || y1 < 0 || x2 > sourceWidth || y2 > sourceHeight) {
            return new Dimensions(sourceWidth, sourceHeight);
        }
        return new Dimensions(x2 - x1, y2 - y1);
    }

    @Override
    public Filter copy() {
        Filter f = new CroppedImage();
        copyChildren(f);
        return f;
    }
}
