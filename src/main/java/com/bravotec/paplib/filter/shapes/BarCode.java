/*
 * Draws a row of 26 filled bars in color1 over a copy of the source bitmap, like a barcode. create
 * stores the default args and eval reads them. eval places the drawing at the bitmap centre with a
 * canvas matrix built from the model offset, scale and rotation. It then sets each bar's width
 * from one bit of an integer derived from mode. Bar widths depend only on mode, and all sizes
 * scale with the bitmap height.
 */
package com.bravotec.paplib.filter.shapes;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;

public class BarCode extends ImageTransform {

	/**
	 * Sets the args that eval reads. With mode 0 the bit pattern is the constant alone.
	 */
	public static Filter create(Filter source, int color) {
		Filter e = new BarCode();

		e.setArg("source", source);
		e.setArg("count", 15);

		e.setArg("glow", 0.0f);
		e.setArg("mode", 0.0f);
		e.setArg("color1", color);

		e.setArg("model_x", 0.0f);
		e.setArg("model_y", 0.0f);
		e.setArg("model_scale", 1.0f);
		e.setArg("model_angle", 0.0f);

		return e;
	}

	@Override
	public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight,
			HashMap<String, Value> args, String sha1Children, EvalContext evalContext)
			throws EvalException {
		float glow = getFloat("glow", args, 0);
		int color1 = getInt("color1", args, 0xFFFFFFFF);
		float mode = getFloat("mode", args, 0);
		int count = getInt("count", args, 15);
		float mx = getFloat("model_x", args, 0);
		float my = getFloat("model_y", args, 0);
		float ms = getFloat("model_scale", args, 1);
		float ma = getFloat("model_angle", args, 0);
		// Draws onto a mutable ARGB_8888 copy, so the input source is never changed.
		Bitmap b = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas cc = new Canvas(b);
		Paint p = new Paint();

		p.setColor(color1);
		p.setAntiAlias(true);

		float r = source.getHeight();

		Matrix m = new Matrix();

		float w = (float) b.getWidth();
		float h = (float) b.getHeight();
		// The matrix calls pre-concatenate, so drawn points are rotated first, then scaled, then
		// shifted by the model offset in half-height units, and finally moved to the bitmap
		// centre. For example, model_x 1 on a 400-high bitmap shifts the drawing 200 px right.
		m.preTranslate(w / 2, h / 2);
		m.preTranslate(mx * h / 2, my * h / 2);
		m.preScale(ms, ms);
		// model_angle is taken in radians, but Canvas expects degrees.
		m.preRotate((float) (ma * 180 / Math.PI));

		cc.setMatrix(m);

		p.setStyle(Paint.Style.FILL);
		// The blur radius is height × glow × 0.00002, so glow 30 on a 1000-high bitmap gives 0.6
		// px. With glow 0 no mask is set and the edges stay hard.
		if (glow > 0) {
			p.setMaskFilter(new BlurMaskFilter(h * glow * 0.00002f, BlurMaskFilter.Blur.NORMAL));
		}

		// The 26 slots span width = 2h/5, centred on the origin. For h 500 each slot is about 7.69
		// px, a narrow bar is a third of that (about 2.56 px) and a wide bar is two thirds.
		int n = 26;
		float height = h / 5;
		float width = height * 2;
		// each bit of the code picks a narrow or a wide bar
		int code = Math.round(mode) + 0x20921D48 + Math.round(mode * 236654f);
		for(int i=0; i<n; i++) {
			float l = code%2!=0 ? 2 : 1;
			float x = width/n*i - width/2;
			cc.drawRect(
					x,
					-height/2,
					l*width/n/3+x,
					height/2,
					p);
			code = code/2;
				}
		return b;
	}

	@Override
	public String getName() {
		return "shape_line_curve";
	}

	/**
	 * The class has no fields, so copying needs only a fresh instance passed to copyChildren.
	 */
	@Override
	public Filter copy() {
		BarCode n = new BarCode();
		this.copyChildren(n);
		return n;
	}

}
