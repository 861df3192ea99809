/*
 * Checks Rotate on an 80x40 picture, red on the left half and blue on the right, by a half turn
 * and a quarter turn given as int degrees. rotate binds the source and the angle as Constants and
 * evaluates them with an EvalContext whose pixel budget is left unset. An error value fails with
 * the value as its message.
 */
package com.bravotec.paplib.filter.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.Evaluator;
import com.bravotec.paplib.filter.Value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rotate as the presets use it (an int angle in degrees), evaluated by the Evaluator. */
@RunWith(RobolectricTestRunner.class)
public class RotateTest {

    static Bitmap rotate(Bitmap source, int degrees) {
        Rotate rotate = new Rotate();
        rotate.setArg("source", new Constant(source));
        rotate.setArg("angle_in_degrees", new Constant(degrees));
        Task task = new Task() {
            @Override
            public void run() {
            }
        };
        EvalContext context = new EvalContext(null, task);
        Value v = new Evaluator().eval(rotate, task, context);
        assertFalse(String.valueOf(v.getValue()), v.isError());
        return (Bitmap) v.getValue();
    }

    @Test
    public void turnsAboutTheCentreInABoxHoldingThePicture() {
        // red left half, blue right half
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, 40, 40, p);
        p.setColor(Color.BLUE);
        c.drawRect(40, 0, 80, 40, p);

        Bitmap half = rotate(b, 180);
        // A half turn keeps the 80x40 box; the red half at x 0..40 moves to x 40..80, so (10,20)
        // turns blue and (70,20) red.
        assertEquals(80, half.getWidth());
        assertEquals(40, half.getHeight());
        assertEquals(Color.BLUE, half.getPixel(10, 20));
        assertEquals(Color.RED, half.getPixel(70, 20));

        // a quarter turn clockwise: the left (red) half goes to the top
        Bitmap quarter = rotate(b, 90);
        // A quarter turn swaps the sides into a 40x80 box; (20,10) in the top half is red and
        // (20,70) in the bottom half is blue.
        assertEquals(40, quarter.getWidth());
        assertEquals(80, quarter.getHeight());
        assertEquals(Color.RED, quarter.getPixel(20, 10));
        assertEquals(Color.BLUE, quarter.getPixel(20, 70));
    }
}
