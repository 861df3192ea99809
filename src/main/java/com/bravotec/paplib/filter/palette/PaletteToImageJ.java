/*
 * Draws a palette as a bitmap one pixel high, with one pixel per colour from left to right. The
 * palette is taken either as an int[] or as an ArrayList whose elements are converted one by one.
 * The requested width and height are not used, since the bitmap's size comes from the palette
 * length.
 */
package com.bravotec.paplib.filter.palette;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageGenerator;
import com.bravotec.paplib.filter.IncorrectArgumentException;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("UnusedDeclaration")
public class PaletteToImageJ extends ImageGenerator {
	public static PaletteToImageJ create(int[] palette) {
		final PaletteToImageJ pti = new PaletteToImageJ();
		pti.setArg("palette", palette);
		return pti;
	}

	@Override
	public Bitmap eval(Task task, int width, int height, float awidth, float aheight, HashMap<String, Value> args, String shaSum, EvalContext context) throws EvalException {
		final int[] colors;
		final Value colorsv = args.get("palette");
		if (colorsv == null) throw new IncorrectArgumentException("palette", colorsv);

		// An int[] is used directly, without being copied.
		if (colorsv.getValue() instanceof int[]) colors = (int[]) colorsv.getValue();
		else if (colorsv.getValue() instanceof ArrayList) {
			// The palette may also arrive as an array list
			//noinspection unchecked
			final ArrayList<Object> objs = (ArrayList<Object>) colorsv.getValue();
			colors = new int[objs.size()];
			int idx = 0;
			for (Object obj : objs) {
				// Each Number is narrowed with intValue, so a Long keeps only its low 32 bits. Any
				// non-number element becomes 0, which is a fully transparent black pixel.
				colors[idx++] = obj instanceof Number ? ((Number) obj).intValue() : 0;
			}
		}
		else throw new IncorrectArgumentException("palette", colorsv);

		// The width equals the palette length, so a palette of 4 colours gives a 4x1 bitmap. An
		// empty palette asks Android for a zero-width bitmap, which it rejects.
		final Bitmap result = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
		// The stride is colors.length because the whole array fills the bitmap's single row.
		result.setPixels(colors, 0, colors.length, 0, 0, colors.length, 1);

		return result;
	}

	@Override
	public PreValue preEval(HashMap<String, PreValue> args, EvalContext context) {
		return new PreValue(null, null, new com.bravotec.paplib.filter.type.Bitmap(), 0.0);
	}

	@Override
	public String getName() {
		return "palette_to_imageJ";
	}

	@Override
	public boolean isPreviewable() {
		// This generator is excluded from previews.
		return false;
	}

	@Override
	public Filter copy() {
		PaletteToImageJ pti = new PaletteToImageJ();
		copyChildren(pti);
		return pti;
	}
}
