/*
 * Draws a vertical ruler of horizontal tick marks in color1 over a copy of the source bitmap. The
 * ruler is centred on the model origin and spans the full bitmap height before scaling. create
 * sets the default args, including a glow of 30. eval builds the centre, offset, scale and
 * rotation matrix, then walks y in steps of h/100 and picks each tick's size from its step index.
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

public class RulerTicks extends ImageTransform {

	public static Filter create(Filter source) {
		Filter e = new RulerTicks();

		e.setArg("source", source);

		e.setArg("glow", 30.0f);
		e.setArg("color1", 0xFF00FF00);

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
		float mx = getFloat("model_x", args, 0);
		float my = getFloat("model_y", args, 0);
		float ms = getFloat("model_scale", args, 1);
		float ma = getFloat("model_angle", args, 0);
		Bitmap b = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas cc = new Canvas(b);
		Paint p = new Paint();

		p.setColor(color1);
		p.setAntiAlias(true);

		float r = source.getHeight();

		Matrix m = new Matrix();

		float w = (float) b.getWidth();
		float h = (float) b.getHeight();
		m.preTranslate(w / 2, h / 2);
		m.preTranslate(mx * h / 2, my * h / 2);
		m.preScale(ms, ms);
		m.preRotate((float) (ma * 180 / Math.PI));

		cc.setMatrix(m);

		// dx is the stroke width as a fraction of height: minor ticks are 0.0015h thick and major
		// ticks are 1.5 times that.
		float dx=0.0015f;

		p.setStrokeWidth(0.001f*h);

		if (glow > 0) {
			p.setMaskFilter(new BlurMaskFilter(h * glow * 0.00002f, BlurMaskFilter.Blur.NORMAL));
		}

		// Ticks are h/100 apart. Minor ticks reach h/40 on either side of the axis, and major
		// ticks reach 1.5 times as far.
		float stick=h/40;
		float step=h/100;

		// every fifth tick is longer and thicker
		float y0=-h/2; float y1=0.1f*step+h/2;
		for(float i=y0; i<=y1; i+=step) {
			// Rounding i/step gives the tick index counted from the centre, so y 0 is index 0 and
			// a major tick. For h 1000 the indices nominally run from -50 to 50, giving 101 ticks
			// of which 21 are major. Negative multiples of 5 still give remainder 0.
			int jj = Math.round(i/step);
			if(jj%5==0) {
				p.setStrokeWidth(dx*h*1.5f);
				float s=stick*1.5f;
				cc.drawLine(-s,i,s,i,p);
			} else {
				p.setStrokeWidth(dx*h);
				float s=stick;
				cc.drawLine(-s,i,s,i,p);
			}
		}

		return b;
	}

	@Override
	public String getName() {
		return "shape_ruler_ticks";
	}

	/**
	 * The class has no fields, so copying needs only a fresh instance passed to copyChildren.
	 */
	@Override
	public Filter copy() {
		RulerTicks n = new RulerTicks();
		this.copyChildren(n);
		return n;
	}

}
