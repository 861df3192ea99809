/*
 * Builds an integer array of the distinct pixel colours in an image, optionally cut down to a
 * requested count. The source argument is checked first: an error value is passed on unchanged,
 * and either a Bitmap or the bitmap inside a ScaledBitmap is accepted. getAllColors then collects
 * the colours, and eval trims the result and tags it with the arguments' signature.
 */
package com.bravotec.paplib.filter.palette;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.IncorrectArgumentException;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.PropagateException;
import com.bravotec.paplib.filter.ScaledBitmap;
import com.bravotec.paplib.filter.Value;
import com.bravotec.paplib.filter.type.Array;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Collections;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("UnusedDeclaration")
public class PaletteFromImage extends com.bravotec.paplib.filter.Filter {
	public static PaletteFromImage create(Filter source) {
		final PaletteFromImage pfi = new PaletteFromImage();
		pfi.setArg("source", source);
		return pfi;
	}

	public static PaletteFromImage create(Filter source, Filter count) {
		final PaletteFromImage pfi = new PaletteFromImage();
		pfi.setArg("source", source);
		pfi.setArg("count", count);
		return pfi;
	}

	@Override
	public Value eval(Task task, HashMap<String, Value> args, String sha1, EvalContext context) throws EvalException {
		// The signature comes from the raw arguments and is attached to the returned value.
		final String sig = getSignatureFromValues(args);

		final Value sv = args.get("source");
		// An upstream error is rethrown as is, rather than being reported as a wrong argument.
		if (sv != null && sv.isError()) throw new PropagateException(sv);

		final Bitmap source;
		if (sv != null && sv.getValue() instanceof Bitmap) source = (Bitmap) sv.getValue();
		else if (sv != null && sv.getValue() instanceof ScaledBitmap) source = ((ScaledBitmap) sv.getValue()).bitmap;
		else throw new IncorrectArgumentException("source", sv);

		// Without a count every colour is kept; with one, the first count colours are.
		final int[] colors = getAllColors(source);
		// Math.min stops the copy from padding with zeros: with 5 colours, a count of 3 gives 3
		// entries, but a count of 10 gives 5, not 10.
		return Value.createWithSig(Arrays.copyOf(colors, Math.min(getInt("count", args, colors.length), colors.length)), sig);
	}

	// Collects the distinct colours of the bitmap
	public int[] getAllColors(Bitmap source) {
		final HashSet<Integer> colorSet = new HashSet<>();
		int[] pixels = Bitmaps.getPixels(source);
		// Duplicates collapse in the set, and pixels are full ARGB ints, so the same RGB with a
		// different alpha counts as a separate colour.
		for (int pixel : pixels) colorSet.add(pixel);
		return Collections.intArray(colorSet);
	}

	@Override
	public PreValue preEval(HashMap<String, PreValue> values, EvalContext context) {
		// The result type is always an array of integers, declared without looking at the inputs.
		return new PreValue(null, null, new com.bravotec.paplib.filter.type.Array(com.bravotec.paplib.filter.type.Integer.INSTANCE), 0.0);
	}

	@Override
	public Filter copy() {
		PaletteFromImage pfi = new PaletteFromImage();
		copyChildren(pfi);
		return pfi;
	}

	@Override
	public String getName() {
		return "palette_from_image";
	}
}
