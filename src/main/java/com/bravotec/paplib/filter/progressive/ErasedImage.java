/*
 * Erases one image into another along brush strokes: a mask bitmap builds up soft round brush
 * dabs, and wherever the mask is set, the second source is drawn over the first. When the two
 * sources differ in size, the second is first mapped into the first's frame. start allocates the
 * mask, the result, a brush cache and optional full-size scratch bitmaps into a ProgressiveState.
 * applyProgress then stamps each stroke through applyStrokeToMask and records the strokes it has
 * applied in the state's changed arguments, and eval runs the two in that order. A small dirty
 * area is composited dab by dab inside applyStrokeToMask, while a large one is composited once
 * over the whole image after all strokes.
 */
package com.bravotec.paplib.filter.progressive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Chrono;
import com.bravotec.util.Collections;
import com.bravotec.util.Equality;
import com.bravotec.util.FixedSizeCache;
import com.bravotec.util.Log;
import com.bravotec.util.MathUtils;
import com.bravotec.util.Triplet;
import com.bravotec.util.TypedFunction0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ErasedImage extends ImageTransform implements Progressive {

	public static final boolean USE_CHRONO = false;
	static int id = 0;
	public static final String TAG = ErasedImage.class.toString();

	/**
	 * Evaluates the erased filter
	 * <p>
	 */
	public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight,
					   HashMap<String, Value> args, String sha1Children, EvalContext context)
			throws EvalException   {

		// Each eval builds a fresh state, so the mask starts empty and result starts as a copy of
		// source; earlier strokes count only if they are passed again in this call's arguments.
		ProgressiveState state = start(args, context);

		/* get parameters */
		ArrayList<HashMap<String, Object>> strokes =
				get(ArrayList.class, "strokes", args, new ArrayList<HashMap<String, Object>>());

		applyProgress(state, strokes, context);


		// Only an interaction that targets this filter receives the state, whose mask and brush
		// cache later applyProgress calls keep drawing on.
		if (context.interaction != null && context.interaction.getFilter().equals(this))  {
			context.progressiveState = state;
		}

		return state.result;
	}


	@Override
	public ProgressiveState start(HashMap<String, Value> args, EvalContext context) throws EvalException {

		/* get parameters */
		Bitmap source = getBitmap("source", args, null);

		Bitmap source2 = getBitmap("source2", args, null);

		/* create the mask bitmap */

		int w = source.getWidth();
		int h = source.getHeight();
		// The mask matches source pixel for pixel; the alpha that brush dabs build up in it
		// decides where source2 shows through.
		final Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		/* create result bitmap */
		final ProgressiveState state = new ProgressiveState();

		state.result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas canvasResult = new Canvas(state.result);

		canvasResult.drawBitmap(source, 0, 0, null);

		// Keyed by pixel radius, hardness and value, each entry holds the rendered brush plus two
		// blank bitmaps of its size, used as scratch space for one dab's composite; the cache is
		// sized for three keys.
		FixedSizeCache brushes = new FixedSizeCache<Triplet<Float, Float, Float>,
				Triplet<Bitmap, Bitmap, Bitmap>>(3)   {

			@Override
			public Triplet<Bitmap, Bitmap, Bitmap> newElement(
					final Triplet<Float, Float, Float> params)  {

				Bitmap brush = computeBrush(
						params.first, params.second, params.third);

				Bitmap brush1 = Bitmap.createBitmap(brush.getWidth(), brush.getHeight(),
						Bitmap.Config.ARGB_8888);

				Bitmap brush2 = Bitmap.createBitmap(brush.getWidth(), brush.getHeight(),
						Bitmap.Config.ARGB_8888);

				return new Triplet<Bitmap, Bitmap, Bitmap>(brush, brush1, brush2);
			}
		};

		state.values.put("mask", mask);
		state.values.put("source", source);
		state.values.put("source2", source2);
		state.values.put("brushes", brushes);

		// If either scratch allocation runs out of memory, both are dropped. tmp is then null, so
		// applyProgress never takes the whole-image path and composites per dab instead.
		try  {
			state.values.put("tmp", Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));

			if (context.interaction != null && context.interaction.preventFlicker)  {
				state.values.put("tmp2", Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
			}
		}
		catch (OutOfMemoryError e)  {
			state.values.remove("tmp");
			state.values.remove("tmp2");
		}

		return state;
	}


	public void applyProgress(final ProgressiveState state, Object argStrokes, EvalContext context) {
		ArrayList<HashMap<String, Object>> strokes =
				(ArrayList<HashMap<String, Object>>) argStrokes;

		// With a task present, each stroke of more than two points is split into one stroke per
		// consecutive point pair, copying its other keys, so progress advances per segment; points
		// A, B, C become strokes A-B and B-C. The caller's list is replaced in place.
		if (context != null && context.task != null)  {
			Log.d(TAG, "%%%%%%%%%%%%%%"
					+ " strokes explode");

			ArrayList<HashMap<String, Object>> newStrokes =
					new ArrayList<HashMap<String, Object>>();

			for (HashMap<String, Object> stroke : strokes)  {
				ArrayList<Float> xy = (ArrayList<Float>) stroke.get("xy");

				if (xy.size() <= 4)  {
					newStrokes.add(stroke);
				}
				else  {
					for (int xyIdx = 0; xyIdx + 4 <= xy.size(); xyIdx += 2)  {
						HashMap<String, Object> newStroke = new HashMap<String, Object>();

						for (Map.Entry<String, Object> e : stroke.entrySet())  {
							newStroke.put(e.getKey(), e.getValue());
						}

						ArrayList<Float> newXy = new ArrayList<Float>();
						newXy.add(xy.get(xyIdx));
						newXy.add(xy.get(xyIdx + 1));
						newXy.add(xy.get(xyIdx + 2));
						newXy.add(xy.get(xyIdx + 3));

						newStroke.put("xy", newXy);
						newStrokes.add(newStroke);
					}
				}
			}

			strokes.clear();
			strokes.addAll(newStrokes);
		}

		try {
			Bitmap source = (Bitmap)state.values.get("source");
			final Bitmap source2 = (Bitmap)state.values.get("source2");
			final Bitmap mask = (Bitmap)state.values.get("mask");
			final Bitmap tmp = (Bitmap)state.values.get("tmp");
			final Bitmap tmp2 = (Bitmap) state.values.get("tmp2");
			final Bitmap result1 = (Bitmap)state.values.get("result1");
			final Bitmap result2 = (Bitmap)state.values.get("result2");
			FixedSizeCache<Triplet<Float, Float, Float>, Triplet<Bitmap, Bitmap, Bitmap>> brushes =
					(FixedSizeCache<Triplet<Float, Float, Float>, Triplet<Bitmap, Bitmap, Bitmap>>)
					state.values.get("brushes");

			// A state without the mask or the brush cache from start is left untouched.
			if (mask == null || argStrokes == null || brushes == null)  {
				return;
			}

			// Set only when the two sources differ in size. applyCenteredOverfit fills it, and it
			// is used to draw source2 into source's pixel frame, both here and for each dab.
			Matrix p2bTransform = null;

			if (source.getWidth() != source2.getWidth() || source.getHeight() != source2.getHeight() )  {
				p2bTransform = new Matrix();
				applyCenteredOverfit(p2bTransform, source.getWidth(), source.getHeight(),
						source2.getWidth(), source2.getHeight());
			}

			RectF tmp1 = new RectF();

			RectF dirtyRect = null;

			// Both coordinates and the radius are fractions of the source width. With width 1000,
			// point (0.5, 0.3) and radius 0.05, the dab box spans x 450..550 and y 250..350.
			for (HashMap<String, Object> stroke : strokes)  {
				float maskSize = source.getWidth();

				if (stroke.containsKey("radius") && stroke.containsKey("xy"))  {
					float r = ((Number)stroke.get("radius")).floatValue() * maskSize;
					ArrayList<Float> xy = (ArrayList<Float>)stroke.get("xy");

					for (int p = 0; p < xy.size() / 2; ++p)  {
						float cx = xy.get(p * 2) * maskSize;
						float cy = xy.get(p * 2 + 1) * maskSize;

						tmp1.set(cx - r, cy - r, cx + r, cy + r);

						if (dirtyRect != null)  {
							dirtyRect.union(tmp1);
						}
						else  {
							dirtyRect = new RectF(tmp1);
						}
					}
				}
			}

			// If no stroke has both radius and xy, dirtyArea stays 0, which keeps the per-dab
			// path.
			float dirtyArea = (dirtyRect == null) ? 0 : (dirtyRect.width() * dirtyRect.height());

			// The whole-image path is chosen once the touched box covers more than a tenth of the
			// image: a 400 by 400 box on a 1000 by 1000 source gives 0.16, so tmp is used if it
			// exists.
			boolean useTmp = dirtyArea / (source.getWidth() * source.getHeight()) > 0.1f && tmp != null;


			Log.d(TAG, "%%%%%%%%%%%%%%%%%%%%% applying "
					+ strokes.size() + " strokes");

			int strokeCount = 0;

			// With useTmp these calls only update the mask; otherwise each dab also composites its
			// own window into result.
			for (final HashMap<String, Object> stroke : strokes)  {
				applyStrokeToMask(source, source2, state.result, mask, brushes, stroke, p2bTransform,
						useTmp, null, context);

				++strokeCount;

				if (context != null && context.task != null)  {
					float progress = ((float)strokeCount) / (float)strokes.size();
					// Progress is the fraction of strokes done, keyed by this filter's hash code;
					// 3 of 12 strokes reports 0.25.
					context.task.reportProgress(Integer.toString(this.hashCode()), progress);
				}
			}

			// Rebuilds the image in one pass: tmp gets the mask multiplied by source2, then result
			// gets source with tmp drawn over it. With preventFlicker the composite is assembled
			// in tmp2 and copied into result with one SRC draw, so result changes in a single
			// draw.
			if (useTmp)  {
				Canvas canvas1 = new Canvas(tmp);
				Canvas canvasTmp2 = tmp2 != null ? new Canvas(tmp2) : null;
				Canvas canvasResult = new Canvas(state.result);

				canvas1.drawBitmap(mask, 0, 0, PAINT_SRC);

				if (p2bTransform == null)  {
					canvas1.drawBitmap(source2, 0, 0, PAINT_MULTIPLY);
				}
				else  {
					canvas1.drawBitmap(source2, new Matrix(p2bTransform), PAINT_MULTIPLY);
				}

				if (context.interaction != null && context.interaction.preventFlicker && canvasTmp2 != null)  {
					canvasTmp2.drawBitmap(source, 0, 0, PAINT_SRC);
					canvasTmp2.drawBitmap(tmp, 0, 0, PAINT_NORMAL);
					canvasResult.drawBitmap(tmp2, 0, 0, PAINT_SRC);
				}
				else  {
					canvasResult.drawBitmap(source, 0, 0, PAINT_SRC);
					canvasResult.drawBitmap(tmp, 0, 0, PAINT_NORMAL);
				}
			}

			{
				// Keeps a running record of applied strokes under "strokes". The first batch is
				// stored as this very list; later batches are appended into the list already
				// stored, which stays the recorded value.
				Object changedArg = state.changedArgs.get("strokes");
				Object newArg = strokes;

				if (changedArg != null && changedArg instanceof ArrayList)  {
					if (!((ArrayList) changedArg).isEmpty())  {
						if (!strokes.isEmpty()) {
							final ArrayList<HashMap<String, Object>> strokesArgArray =
									(ArrayList<HashMap<String, Object>>) changedArg;

							context.memoryManager.attempt(new TypedFunction0<Void>() {
								@Override
								public Void eval() {
									/* extend the last recorded stroke when the new one continues it */
									if (hasMatchingBeginEnd(strokesArgArray.get(strokesArgArray.size() - 1), strokes.get(0))) {
										// Example: a recorded xy [0.1,0.1,0.2,0.2] followed by a
										// new [0.2,0.2,0.3,0.3] becomes [0.1,0.1,0.2,0.2,0.3,0.3],
										// because the shared start point at indices 0 and 1 is
										// skipped.
										HashMap<String, Object> map1 = strokesArgArray.get(strokesArgArray.size() - 1);
										HashMap<String, Object> map2 = strokes.get(0);

										// The names are crossed: stroke1 holds the new stroke's
										// points and stroke2 the recorded ones being extended.
										ArrayList<Float> stroke1 = (ArrayList<Float>) map2.get("xy");

										ArrayList<Float> stroke2 = (ArrayList<Float>) map1.get("xy");

										int oldSize = stroke2.size();

										// If memory runs out partway, the old size is passed to
										// Collections.keep for the recorded stroke before the
										// error is rethrown to memoryManager.attempt.
										try {
											for (int pt = 2; pt < stroke1.size(); ++pt) {
												stroke2.add(stroke1.get(pt));
											}
										} catch (OutOfMemoryError e) {
											Collections.keep(stroke2, oldSize);
											throw e;
										}
										// The strokes after the first (merged changes) are kept too.
										strokesArgArray.addAll(strokes.subList(1, strokes.size()));
									} else {
										// Without a continuation, the whole batch is appended as
										// separate strokes, with the same old-size handling if
										// appending runs out of memory.
										int oldSize = strokesArgArray.size();

										try {
											strokesArgArray.addAll(strokes);
										} catch (OutOfMemoryError e) {
											Collections.keep(strokesArgArray, oldSize);
											throw e;
										}
									}

									return null;
								}
							}, 3, 10001, null);
						}

						newArg = changedArg;
					}
				}

				state.changedArgs.put("strokes", newArg);
			}
		}
		catch (Exception e) {
			// Any failure in drawing or recording is printed and swallowed, leaving result and the
			// mask with whatever was drawn before it.
			e.printStackTrace();
		}
	}


	/**
	 * Strokes continue each other only if the first's last point equals the second's first point
	 * within 0.0001 on each axis, and their radius, hardness, value and step are equal. Maps
	 * without xy, or with fewer than two values in it, never match.
	 */
	protected static boolean hasMatchingBeginEnd(HashMap<String, Object> attrMap1,
			HashMap<String, Object> attrMap2) {
		if (!(attrMap1.containsKey("xy") && attrMap2.containsKey("xy")))  {
			return false;
		}

		ArrayList<Float> stroke1 = (ArrayList<Float>) attrMap1.get("xy");
		ArrayList<Float> stroke2 = (ArrayList<Float>) attrMap2.get("xy");
		int s1 = stroke1.size();

		if (s1 < 2 || stroke2.size() < 2)  {
			return false;
		}

		boolean xyMatch =
				Equality.approxEqual2(stroke1.get(s1 - 2), stroke2.get(0), 0.0001f)
				&& Equality.approxEqual2(stroke1.get(s1 - 1), stroke2.get(1), 0.0001f);

		if (!xyMatch)  {
			return false;
		}

		boolean match = xyMatch
				&& Equality.equal(attrMap1.get("radius"), attrMap2.get("radius"))
				&& Equality.equal(attrMap1.get("hardness"), attrMap2.get("hardness"))
				&& Equality.equal(attrMap1.get("value"), attrMap2.get("value"))
				&& Equality.equal(attrMap1.get("step"), attrMap2.get("step"));

		return match;
	}

	/**
	 * Renders a white disc whose alpha is full inside r1 = r × hardness / 100 and zero at r and
	 * beyond, eased in between. The peak alpha is |value| × 2.55, truncated, so value 50 gives 127
	 * and a negative value gives the same brush as its positive. With r 10 and hardness 50 the
	 * brush is 20 pixels square, with a solid core of radius 5.
	 */
	public static Bitmap computeBrush(float r, float hardness, float value)  {
		int size = Math.max(1, (int)Math.ceil((double) r * 2));
		int[] buf = new int[size * size];
		float c = (size - 1) / 2;
		int alpha = (int) Math.abs(value * 2.55f);
		float r1 = r * hardness * 0.01f;
		float r2 = r - r1;

		int pt = 0;

		for (int y = 0; y < size; ++y)  {
			for (int x = 0; x < size; ++x)  {
				float dx = x - c;
				float dy = y - c;
				float d = (float)Math.sqrt(dx * dx + dy * dy);
				float fade = 0;

				// Hardness 100 makes r1 equal r, so the eased branch, which divides by r2, is
				// never reached.
				if (d <= r1)  {
					fade = 1;
				}
				else if (d >= r) {
					fade = 0;
				}
				else  {
					// The fraction runs from 0 at r1 to 1 at r and is passed to sineEaseInOut with
					// 1 and 0 as its ends.
					fade = MathUtils.sineEaseInOut(1, 0, (d - r1) / r2);
				}

				buf[pt++] = Color.argb(Math.round(alpha * fade), 255, 255, 255);
			}
		}

		return Bitmap.createBitmap(buf, size, size, Bitmap.Config.ARGB_8888);
	}


	/**
	 * The stroke value can be negative (positive adds the brush to the mask, negative
	 * removes it from the mask), its magnitude can be 0-100.
	 * The stroke radius is relative to the mask width, not pixels.
	 */
	public static void applyStrokeToMask(
			final Bitmap a,
			final Bitmap b,
			final Bitmap result,
			final Bitmap mask,
			final FixedSizeCache<Triplet<Float, Float, Float>,
					Triplet<Bitmap, Bitmap, Bitmap>> brushes,
			final HashMap<String, Object> stroke,
			Matrix a2bTransform,
			final boolean useTmp,
			Chrono chrono,
			EvalContext context) {
		try {

			// All stroke lengths scale by the mask width, the same width-based convention
			// applyProgress uses for its dirty box.
			int maskSize = mask.getWidth();

			int maskHeight = mask.getHeight();

			ArrayList<Float> xy = (ArrayList<Float>)stroke.get("xy");

			// A stroke with no point is skipped. A missing radius, hardness, value or step throws,
			// and the catch below abandons the stroke.
			if (xy == null || xy.size() < 2)  {
				return;
			}

			final float radius = maskSize
					* ((Number)stroke.get("radius")).floatValue();

			final float hardness = ((Number)stroke.get("hardness")).floatValue();
			final float value = ((Number)stroke.get("value")).floatValue();
			float step = ((Number)stroke.get("step")).floatValue() * maskSize;

			// The cached brush, rendered on first use of this radius, hardness and value, is
			// fetched under memoryManager.attempt. Canvases over its scratch bitmaps, the mask and
			// result are created once per stroke there too.
			Helper1 helper = context.memoryManager.attempt(
					new TypedFunction0<Helper1>() {
						@Override
						public Helper1 eval()  {
							Triplet<Bitmap, Bitmap, Bitmap> bmps = brushes.get(
									new Triplet<Float, Float, Float>(radius, hardness, value));

							Paint paint = new Paint();
							Canvas canvas1 = new Canvas(bmps.second);
							Canvas canvas2 = new Canvas(bmps.third);
							Canvas canvasMask = new Canvas(mask);
							Canvas canvasResult = new Canvas(result);

							return new Helper1(bmps, paint, canvas1, canvas2, canvasMask, canvasResult);
						}
					}, 3, 10001, null);

			Triplet<Bitmap, Bitmap, Bitmap> bmps = helper.bmps;
			Paint paint = helper.paint;
			Canvas canvas1 = helper.canvas1;
			Canvas canvas2 = helper.canvas2;
			Canvas canvasMask = helper.canvasMask;
			Canvas canvasResult = helper.canvasResult;

			final Bitmap brush = bmps.first;
			final Bitmap a2 = bmps.second;
			final Bitmap res1 = bmps.third;

			float px0 = xy.get(0) * maskSize;
			float py0 = xy.get(1) * maskSize;

			// px1 and py1 stay null for a single point, which turns the loop below into one dab at
			// that point.
			Float px1 = (xy.size() < 4) ? null : (Float)xy.get(2) * maskSize;
			Float py1 = (xy.size() < 4) ? null : (Float)xy.get(3) * maskSize;

			// One pass per segment between consecutive points: 3 points (6 values) give 2 passes,
			// and a single point still gets one.
			for (int pt = 0; pt < Math.max(1, xy.size() / 2 - 1); ++pt) {
				/* draw the (short) line starting at x0,y0 -> using a loop to allow for large brushes */

				float px = 0;
				float py = 0;

				float dx = 0;
				float dy = 0;
				float segLen = 1;

				if (px1 != null && py1 != null)  {
					dx = px1 - px0;
					dy = py1 - py0;

					segLen = (float) Math.sqrt(dx * dx + dy * dy);

					// Dab spacing is at least one pixel, and dx, dy become the per-dab offset of
					// that length. A zero-length segment keeps segLen 0 and draws no dab.
					step = Math.max(1, step);

					if (segLen != 0)  {
						dx = dx * step / segLen;
						dy = dy * step / segLen;
					}
				}
				else  {
					/* single point: one dab */
					step = 1e7f;
				}

				px = px0;
				py = py0;

				float t = 0;

				// Dabs land one step apart, starting one step past the start point, and the last
				// snaps to the end point once less than half a step remains. With segLen 10 and
				// step 3, dabs fall at 3, 6, 9 and 10.
				while (t < segLen) {
					float tLeft = segLen - t;
					boolean fastForward = tLeft < step / 2;

					if (fastForward) {
						if (px1 != null)  {
							px = px1;
						}

						if (py1 != null)  {
							py = py1;
						}

						t = segLen;
					}
					else {
						t += step;
						px += dx;
						py += dy;
					}

					int w = brush.getWidth();
					int h = brush.getHeight();

					// Offsetting the top-left corner by half the brush size centers the brush on
					// the dab point.
					int x = Math.round(px - w * 0.5f);
					int y = Math.round(py - h * 0.5f);

					/* apply the brush */
					canvasMask.drawBitmap(brush, x, y, (value < 0) ? PAINT_DST_OUT : PAINT_ADD);

					// a2 receives the brush-sized window of the mask at this dab, multiplied by
					// source2 through the shifted size-matching transform when there is one. That
					// window is then laid over source into result.
					if (!useTmp)  {
						canvas1.drawBitmap(mask, -x, -y, PAINT_SRC);

						if (a2bTransform == null) {
							canvas1.drawBitmap(b, -x, -y, PAINT_MULTIPLY);
						} else {
							Matrix a2bTransform2 = new Matrix(a2bTransform);
							a2bTransform2.postTranslate(-x, -y);

							canvas1.drawBitmap(b, a2bTransform2, PAINT_MULTIPLY);
						}

						// preventFlicker builds source plus a2 in res1 and draws it into result in
						// one call. The other branch redraws source under a clip, then resets the
						// clip to the full canvas, since canvasResult is reused for the stroke's
						// later dabs.
						if (context.interaction != null && context.interaction.preventFlicker)	{
							canvas2.drawBitmap(a, -x, -y, PAINT_NORMAL);
							canvas2.drawBitmap(a2, 0, 0, PAINT_NORMAL);
							canvasResult.drawBitmap(res1, x, y, PAINT_NORMAL);
						}
						else {
							canvasResult.clipRect(x, y, x + a2.getWidth(), y + a2.getHeight(),
									Region.Op.REPLACE);
							canvasResult.drawBitmap(a, 0, 0, PAINT_SRC);

							canvasResult.clipRect(0, 0, canvasResult.getWidth(), canvasResult.getHeight(),
									Region.Op.REPLACE);
							canvasResult.drawBitmap(a2, x, y, PAINT_NORMAL);
						}
					}
				}

				// Moves to the next pair of points while any remain; there is one pass per
				// segment, or a single pass for a lone point.
				if (pt * 2 + 5 < xy.size()) {
					px0 = px1;
					py0 = py1;

					px1 = (Float) xy.get(pt * 2 + 4) * maskSize;
					py1 = (Float) xy.get(pt * 2 + 5) * maskSize;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups what the memoryManager.attempt call creates so it can come back as one value.
	 */
	static class Helper1  {
		public Triplet<Bitmap, Bitmap, Bitmap> bmps;
		public Paint paint;
		public Canvas canvas1;
		public Canvas canvas2;
		public Canvas canvasMask;
		public Canvas canvasResult;

		public Helper1(Triplet<Bitmap, Bitmap, Bitmap> bmps, Paint paint, Canvas canvas1,
					   Canvas canvas2, Canvas canvasMask, Canvas canvasResult) {
			this.bmps = bmps;
			this.paint = paint;
			this.canvas1 = canvas1;
			this.canvas2 = canvas2;
			this.canvasMask = canvasMask;
			this.canvasResult = canvasResult;
		}
	}


	@Override
	public Filter copy() {
		// Mask, result and brushes live in the ProgressiveState made by start, not in the filter,
		// so a copy needs only what copyChildren transfers.
		ErasedImage xlt = new ErasedImage();
		copyChildren(xlt);
		return xlt;
	}

	@Override
	public String getName()  {
		return "erased";
	}

	public boolean isPreviewable()  {
		return true;
	}
}
