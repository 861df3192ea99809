/*
 * Draws four fans of straight lines in color1, one per quadrant around the model origin, forming
 * string-art curves that bow toward the centre and reach h/4 along each axis. create sets the
 * default args. eval copies the source, applies the centre, offset, scale and rotation matrix, and
 * then draws count+1 lines per quadrant.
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

public class LineCurve extends ImageTransform {

	/**
	 * Defaults are 40 lines per quadrant before the increment, thickness 20 and opaque green.
	 */
	public static Filter create(Filter source) {
		Filter e = new LineCurve();

		e.setArg("source", source);
		e.setArg("count", 40);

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

		// l is half the bitmap height, and each fan spans l/2 along both the x and y axes.
		float l = h / 2;
		// Stroke width scales with height: thickness 20 on a 1000-high bitmap gives a 1 px line.
		p.setStrokeWidth(0.00005f * h * thickness);

		if (glow > 0) {
			p.setMaskFilter(new BlurMaskFilter(h * glow * 0.00002f, BlurMaskFilter.Blur.NORMAL));
		}
		// Incrementing first keeps the divisor nonzero when count is 0 and gives count+1 lines per
		// quadrant, so the default of 40 draws 164 lines.
		count++;
		// d is the step along each axis, so that count×d equals l/2. For example, h 820 gives l
		// 410, and with count 41 d is 5 px.
		float d=l/2/count;
		for(int i=0; i<count; i++) {
			// i keeps counting across all four loops. This fan joins the left half of the x axis
			// to the upper y axis, and its first line lies on the axis from (-l/2, 0) to the
			// origin.
			cc.drawLine(-l/2+i*d,0,0,-i*d,p);
		}
		for(int i=count; i<2*count; i++) {
			// Upper-right fan: the start moves from 0 to l/2 on x while the end rises back from
			// -l/2 to 0 on y.
			cc.drawLine(-l/2+i*d,0,0,-l+i*d,p);
		}
		for(int i=2*count; i<3*count; i++) {
			// Lower-right fan: the start returns from l/2 toward 0 while the end moves down from 0
			// to l/2.
			cc.drawLine(3*l/2-i*d,0,0,-l+i*d,p);
		}
		for(int i=3*count; i<4*count; i++) {
			// Lower-left fan: the start goes from 0 to -l/2 while the end rises from l/2 back to
			// 0.
			cc.drawLine(3*l/2-i*d,0,0,2*l-i*d,p);
		}
		return b;
	}

	@Override
	public String getName() {
		return "shape_line_curve";
	}

	@Override
	public Filter copy() {
		LineCurve n = new LineCurve();
		this.copyChildren(n);
		return n;
	}

}
