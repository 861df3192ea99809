/*
 * Draws four fans of straight lines in color1 inside a square of side h/2 centred on the model
 * origin. Each fan joins two adjacent edges, so its envelope bows toward one corner. create sets
 * the defaults. eval copies the source bitmap, applies the centre, offset, scale and rotation
 * matrix, and draws count+1 lines per fan.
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

public class LineCurveSquare extends ImageTransform {

	/**
	 * Defaults are 45 lines per fan before the increment, thickness 20 and opaque green.
	 */
	public static Filter create(Filter source) {
		Filter e = new LineCurveSquare();

		e.setArg("source", source);
		e.setArg("count", 45);

		e.setArg("glow", 0.0f);
		e.setArg("thickness", 20.0f);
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
		float thickness = getFloat("thickness", args, 0);
		int color1 = getInt("color1", args, 0xFFFFFFFF);
		int count = getInt("count", args, 15);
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

		float l = h / 2;
		// Stroke width is 0.00005 × h × thickness, which gives 1 px for h 1000 and thickness 20.
		p.setStrokeWidth(0.00005f * h * thickness);

		if (glow > 0) {
			p.setMaskFilter(new BlurMaskFilter(h * glow * 0.00002f, BlurMaskFilter.Blur.NORMAL));
		}
		// Adding one keeps d finite when count is 0 and gives each fan count+1 lines.
		count++;
		// d steps along a full edge length l. For example, h 920 gives l 460, and with count 46 d
		// is 10 px.
		float d=l/count;
		for(int i=0; i<count; i++) {
			// Top-left fan: the first line is the left edge itself. The start then slides right
			// along the top edge while the end climbs the left edge, and the last line stops one
			// step short of the corners.
			cc.drawLine(-l/2+i*d,-l/2,-l/2,l/2-i*d,p);
		}
		for(int i=0; i<count; i++) {
			// Top-right fan: the first line is the top edge. The start walks the top edge again
			// while the end descends the right edge.
			cc.drawLine(-l/2+i*d,-l/2,l/2,-l/2+i*d,p);
		}
		for(int i=0; i<count; i++) {
			// Bottom-right fan: the first line is the right edge. The start walks left along the
			// bottom edge while the end descends the right edge.
			cc.drawLine(l/2-i*d,l/2,l/2,-l/2+i*d,p);
		}
		for(int i=0; i<count; i++) {
			// Bottom-left fan: the first line is the bottom edge. The start moves left while the
			// end rises on the left edge.
			cc.drawLine(l/2-i*d,l/2,-l/2,l/2-i*d,p);
		}
		return b;
	}

	@Override
	public String getName() {
		return "shape_line_curve_square";
	}

	/**
	 * The class has no fields, so copying needs only a fresh instance passed to copyChildren.
	 */
	@Override
	public Filter copy() {
		LineCurveSquare n = new LineCurveSquare();
		this.copyChildren(n);
		return n;
	}

}
