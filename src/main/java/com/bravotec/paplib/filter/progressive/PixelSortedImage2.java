/*
 * Sorts the pixels of one bitmap along parallel straight lines at a chosen angle. Each line is cut
 * into runs whose length depends on the luminance of a second, guide bitmap, and the sorted runs
 * are written back. eval first calls start, which copies the source into a new result bitmap and
 * caches its pixels and the guide's pixels in a ProgressiveState. globalPixelSort then edits the
 * cached result pixels and pushes them into the bitmap, so start must run before it. applyProgress
 * then merges the stroke list into the state's changed arguments, and the "mode" argument chooses
 * between an exact luminance sort and a dark-to-bright gradient fill for each run.
 */
package com.bravotec.paplib.filter.progressive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Collections;
import com.bravotec.util.Equality;
import com.bravotec.util.Log;
import com.bravotec.util.Triplet;
import com.bravotec.util.TypedFunction0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PixelSortedImage2 extends ImageTransform implements com.bravotec.paplib.filter.progressive.Progressive {

  public final static String TAG = PixelSortedImage2.class.toString();
  public static final boolean USE_CHRONO = false;

  /**
   * Values of the "mode" argument: with ACCURATE, globalPixelSort reorders each run with
   * radixSort; with any other value, it fills the run with interpolateSort's gradient.
   */
  public final static String ACCURATE = "ACCURATE";
  public final static String INTERPOLATED = "INTERPOLATED";

  public final static Random RND = new Random();

  /**
   * Builds an accurate-mode filter with an empty stroke list and phase 0. With phase 0 the sort
   * runs down columns, with the darkest pixels at the top of each run.
   */
  public static PixelSortedImage2 create(Filter source, Filter source2, float strength) {
    PixelSortedImage2 image = new PixelSortedImage2();
    image.setArg("source", source);
    image.setArg("source2", source2);
    image.setArg("strokes", new ArrayList<HashMap>());
    image.setArg("intensity", strength);
    image.setArg("mode", ACCURATE);
    image.setArg("phase", 0f);
    return image;
  }

  /**
   * Takes the same arguments as create except the mode, so runs are replaced by gradients instead
   * of being reordered.
   */
  public static PixelSortedImage2 createInterpolated(Filter source, Filter source2, float strength) {
    PixelSortedImage2 image = new PixelSortedImage2();
    image.setArg("source", source);
    image.setArg("source2", source2);
    image.setArg("strokes", new ArrayList<HashMap>());
    image.setArg("intensity", strength);
    image.setArg("mode", INTERPOLATED);
    image.setArg("phase", 0f);
    return image;
  }

  @Override
  public String getName() {
    return "pixelsorted2";
  }

  @Override
  public boolean isPreviewable() {
    return false;
  }

  /**
   * Groups three bitmaps, a paint and four canvases so they can be passed as one value.
   */
  static class Helper1 {
    public Triplet<Bitmap, Bitmap, Bitmap> bmps;
    public Paint paint;
    public Canvas canvas1, canvas2, canvasMask, canvasResult;

    public Helper1(Triplet<Bitmap, Bitmap, Bitmap> bmps, Paint paint, Canvas canvas1, Canvas canvas2, Canvas canvasMask, Canvas canvasResult) {
      this.bmps = bmps;
      this.paint = paint;
      this.canvas1 = canvas1;
      this.canvas2 = canvas2;
      this.canvasMask = canvasMask;
      this.canvasResult = canvasResult;
    }
  }

  /**
   * Builds a fresh state with start, sorts its result pixels when intensity is nonzero, merges the
   * "strokes" argument with applyProgress and returns the state's result bitmap. The source
   * parameter is not read, since start takes both bitmaps from args.
   */
  @Override
  public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> args, String sha1Children, EvalContext evalContext) throws EvalException {
    Log.d(TAG, "$$$$$$$$$$$$$$ PixelSortedImage.eval()");
    ProgressiveState ps = start(args, evalContext);
    String mode = getString("mode", args, ACCURATE);
    float strength = getFloat("intensity", args, 0.0f);
    // Squaring makes the control nonlinear. Strength 10 gives 1.0, which globalPixelSort turns
    // into a luminance threshold of 7.66. Strength 100 gives 100 and a threshold of 766, above the
    // largest luminance of 765, so every pixel counts as dark.
    float strengthModulation = strength * strength * 0.01f;
    float phase = getFloat("phase", args, 0f);
    // A strength of 0 skips sorting entirely, leaving the result an unmodified copy of the source.
    if (strengthModulation > 0) {
      globalPixelSort(ps.result, ps, strengthModulation, phase, mode, evalContext);
    }
    applyProgress(ps, get(ArrayList.class, "strokes", args, new ArrayList<HashMap>()), evalContext);
    // The state is published on the context only when the interaction's filter equals this one;
    // otherwise it is only logged.
    if (evalContext.interaction != null && evalContext.interaction.getFilter().equals(this)) {
      evalContext.progressiveState = ps;
      Log.d(TAG, "$$$$$$$$$$$$$$ PixelSortedImage.eval() set evalContext.progressiveState");
    }
    else {
      Log.d(TAG, "$$$$$$$$$$$$$$ PixelSortedImage.eval() progressiveState NOT SET! " +
          ((evalContext.interaction == null) ?
              " interaction==null" :
              "filters don't match " + this + " vs " + evalContext.interaction.getFilter()));
    }
    return ps.result;
  }

  static int id;

  /**
   * Reads both "source" and "source2" from args. A missing source yields null and fails at
   * getWidth.
   */
  @Override
  public ProgressiveState start(HashMap<String, Value> args, EvalContext evalContext) throws EvalException {
    Bitmap source = getBitmap("source", args, null);
    int width = source.getWidth();
    int height = source.getHeight();
    ProgressiveState ps = new ProgressiveState();
    ps.values.put("source", source);
    // The result is a new ARGB_8888 bitmap painted with the source, so sorting never alters the
    // source bitmap itself.
    ps.result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(ps.result);
    canvas.drawBitmap(source, 0, 0, null);
    // This array is the working copy that globalPixelSort edits; it reaches the bitmap only
    // through the final setPixels there.
    int[] resultPixels = new int[width * height];
    ps.result.getPixels(resultPixels, 0, width, 0, 0, width, height);
    ps.values.put("resultPixels", resultPixels);

    Bitmap source2 = getBitmap("source2", args, null);
    int[] pixels2;
    // The guide is scaled to the source size because globalPixelSort indexes its pixels with the
    // source width, using one index for both arrays.
    Bitmap bm = Bitmaps.scale(source2, width, height);
    pixels2 = new int[bm.getWidth() * bm.getHeight()];
    bm.getPixels(pixels2, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
    ps.values.put("source2Pixels", pixels2);
    return ps;
  }

  /**
   * Records the stroke list passed as change under "strokes" in ps.changedArgs, either as is or
   * appended to a list already stored there. Any exception is printed and swallowed, and the put
   * at the end is then skipped.
   */
  @Override
  public void applyProgress(ProgressiveState ps, Object change, EvalContext evalContext) {
    ArrayList<HashMap> strokes = (ArrayList<HashMap>) change;
    try {
      Bitmap source = (Bitmap) ps.values.get("source");
      int count = 0;
      // The loop only reports progress, one step per stroke: four strokes report 0.25, 0.5, 0.75
      // and 1.0.
      for (HashMap hm : strokes) {
        if (evalContext != null && evalContext.task != null) {
          count++;
          float progress = (float) count / strokes.size();
          evalContext.task.reportProgress(Integer.toString(hashCode()), progress);
        }
      }
      Object existing = ps.changedArgs.get("strokes");
      Object toStore;
      // With nothing usable stored yet, the incoming list object itself is stored, so later merges
      // append into it.
      if (existing == null || !(existing instanceof ArrayList) || ((ArrayList) existing).isEmpty()) {
        toStore = strokes;
      }
      else {
        //-- check if the strokes are compatible with the existing and can be merged
        if (strokes.isEmpty()) {
          toStore = existing;
        }
        else {
          final ArrayList strokesArgArray = (ArrayList) existing;
          toStore = existing;
          // The stored list is extended in place inside memoryManager.attempt, so toStore already
          // refers to the merged result when the call returns.
          evalContext.memoryManager.attempt(new TypedFunction0<Void>() {
            @Override
            public Void eval() {
              // A match means the new first stroke begins where the last stored stroke ends, with
              // the same settings, so the two are joined into one continuous stroke.
              if (hasMatchingBeginEnd((HashMap<String, Object>) strokesArgArray.get(strokesArgArray.size() - 1), (HashMap<String, Object>) strokes.get(0))) {
                //-- there is a match, just need to copy the points from this stroke to the big stroke
                HashMap<String, Object> change_end = (HashMap<String, Object>) strokesArgArray.get(strokesArgArray.size() - 1);
                ArrayList<Float> stroke1_xy = (ArrayList<Float>) strokes.get(0).get("xy");
                ArrayList<Float> end_xy = (ArrayList<Float>) change_end.get("xy");
                int end_xy_prev_size = end_xy.size();
                try {
                  // Starting at index 2 skips the first x,y pair, which repeats the stored
                  // stroke's end point. For a new xy of [5,5,6,7], only 6 and 7 are appended.
                  for (int i = 2; i < stroke1_xy.size(); i++) {
                    end_xy.add(stroke1_xy.get(i));
                  }
                }
                catch (OutOfMemoryError oome) {
                  // The size from before the append is handed to Collections.keep before the error
                  // is rethrown to attempt.
                  Collections.keep(end_xy, end_xy_prev_size);
                  throw oome;
                }
                // The strokes after the first (merged changes) are kept too.
                strokesArgArray.addAll(strokes.subList(1, strokes.size()));
              }
              else {
                // Strokes that do not continue the last one are appended whole and in order.
                int strokes_prev_size = strokesArgArray.size();
                try {
                  strokesArgArray.addAll(strokes);
                }
                catch (OutOfMemoryError oome) {
                  Collections.keep(strokesArgArray, strokes_prev_size);
                  throw oome;
                }
              }
              return null;
            }
          }, 3, 10001, null);
        }
      }
      ps.changedArgs.put("strokes", toStore);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Tests whether change2 continues change1. change1's last x,y pair must equal change2's first
   * within 0.0001, and radius, hardness, value and step must all be equal. It returns false when
   * either lacks "xy" or holds fewer than two coordinates. Example: [0,0,3,4] and [3,4,9,9] with
   * equal settings match.
   */
  protected static boolean hasMatchingBeginEnd(HashMap<String, Object> change1, HashMap<String, Object> change2) {
    if (change1.containsKey("xy") && change2.containsKey("xy")) {
      ArrayList<Float> xy1 = (ArrayList<Float>) change1.get("xy");
      ArrayList<Float> xy2 = (ArrayList<Float>) change2.get("xy");
      if (xy1.size() >= 2 && xy2.size() >= 2) {
        if (Equality.approxEqual2(xy1.get(xy1.size() - 2), xy2.get(0), 0.0001f) &&
            Equality.approxEqual2(xy1.get(xy1.size() - 1), xy2.get(1), 0.0001f)) {
          //-- check other properties are the same
          return Equality.equal(change1.get("radius"), change2.get("radius")) &&
              Equality.equal(change1.get("hardness"), change2.get("hardness")) &&
              Equality.equal(change1.get("value"), change2.get("value")) &&
              Equality.equal(change1.get("step"), change2.get("step"));
        }
      }
    }
    return false;
  }

  /**
   * Sorts along lines at angle phaseAngle, working on the cached "resultPixels" and reading
   * luminance from "source2Pixels", then copies the result into bitmap. Lines are walked along
   * whichever axis the direction is steeper in. Each line is cut into tapes that are sorted and
   * written back at the positions they were read from.
   */
  public void globalPixelSort(Bitmap bitmap, ProgressiveState ps, float intensityScaler, float phaseAngle, String mode, EvalContext evalContext) {

    long startX = System.nanoTime();

    // Adding a quarter turn makes phase 0 point straight down: xComp is about 0 and yComp is 1, so
    // the column branch runs with an almost zero slope.
    double thetax = phaseAngle + Math.PI * 0.5;
    double xComp = Math.cos(thetax);
    double yComp = Math.sin(thetax);

    // Maps the scaler onto the 0..765 luminance range; a scaler of 50 gives a threshold of 383.
    float intensity = 766.0f * intensityScaler * 0.01f;

    final int MAX_TAPE = 766; // one histogram slot per luminance value 0..765

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] resultPixels = (int[]) ps.values.get("resultPixels");
    int[] pixels2 = (int[]) ps.values.get("source2Pixels");

    boolean isAccurate = ACCURATE.equals(mode);
    int[] tempHist = new int[MAX_TAPE];

    // Steeper directions walk down columns, one row per pixel. Otherwise, including exactly 45
    // degrees, the else branch walks across rows, one column per pixel. Either way the slope is at
    // most 1 in size, so consecutive samples move at most one pixel sideways.
    if (Math.abs(xComp) < Math.abs(yComp)) {
      boolean invertSort = false;
      // Upward directions keep the same downward walk but write each sorted tape reversed, so
      // brightness then increases upward.
      if (yComp < 0.0) {
        invertSort = true;
      }
      // Horizontal shift per row. Pixel centres sit at .5, so the start positions below are
      // rounded to half-integers.
      float slope = (float) (xComp / yComp);
      // Start positions are taken on row 0 and widened so that every line crossing the image is
      // covered, even one starting outside it. Example: width 100, height 101 and slope -0.5 give
      // leftMost 0.5 and rightMost 149.5, because lines starting right of the image drift about 50
      // columns left over the height.
      float leftMost = Math.round(Math.min(0.5f, -(height - 0.5f) * slope) - 0.5f) + 0.5f;
      float rightMost = Math.round(Math.max(width - 0.5f, width - 0.5f - (height - 0.5f) * slope) - 0.5f) + 0.5f;
      int[] tape = new int[height];
      int[] sortedTape = new int[height];
      float x, y;
      for (float xStart = leftMost; xStart <= rightMost; xStart++) {
        y = 0;
        // A start outside the image is moved along its line to the row where it enters. With width
        // 100, slope -0.5 and xStart 149.5, y = round(-50 / -0.5) = 100 and x = 99.5.
        if (xStart <= 0 || xStart >= width) {
          if (slope > 0) {
            y = Math.round((0.5f - xStart) / slope);
            x = xStart + y * slope;
          }
          else if (slope < 0) {
            y = Math.round((width - 0.5f - xStart) / slope);
            x = xStart + y * slope;
          }
          else {
            x = xStart;
          }
        }
        else {
          x = xStart;
        }
        int topColor = 0;
        int topIntensity = 0;
        // A line entering on the last row starts no tape. Otherwise the entry pixel seeds the
        // first tape's colour and guide luminance.
        if (y < (height - 1) && x > 0 && x < width) {
          topColor = resultPixels[((int) x) + ((int) y) * width];
          topIntensity = getLum(pixels2[((int) x) + ((int) y) * width]);
        }
        // x stays at the entry point of the line, y is the row where the current tape starts
        while (y < (height - 1) && x > 0 && x < width) {
          int topIdx = 0;
          boolean helperIsBright = false;
          boolean helperIsDark = false;
          boolean quit = false;
          // Each tape begins with the pending pixel. This is the entry pixel for the first tape,
          // or else the pixel that stopped the previous tape, whose colour and luminance were left
          // in topColor and topIntensity.
          tape[topIdx] = topColor;
          topIdx++;
          // Exactly one of the two flags is set here, so the first walked pixel is always
          // accepted. A one-pixel tape arises only when the walk leaves the image at once.
          if (topIntensity <= intensity) {
            helperIsDark = true;
          }
          float yWalk = y + 1;
          float xWalk = xStart + yWalk * slope;
          if (topIntensity > intensity) helperIsBright = true;
          while (yWalk < height && xWalk > 0 && xWalk < width && !quit) {
            int p2lum = getLum(pixels2[((int) xWalk) + ((int) yWalk) * width]);
            // Once the bright and dark phases have both ended, a pixel is accepted only if its
            // guide luminance is at least the previous one, so the tape closes at the first drop.
            // Example with threshold 100 and guide values 200, 50, 150, 160, 140: 200 is bright,
            // 50 starts the dark run, 150 ends it, 160 is taken as a rise, and 140 stops the tape
            // and heads the next one.
            boolean validBrightPixel = p2lum >= topIntensity;
            topIntensity = p2lum;
            topColor = resultPixels[((int) xWalk) + ((int) yWalk) * width];
            // during the initial bright run and the following dark run every pixel is taken
            if (helperIsBright) {
              if (topIntensity <= intensity) {
                helperIsBright = false;
                helperIsDark = true;
                validBrightPixel = true;
              }
              else {
                validBrightPixel = true;
              }
            }
            else if (helperIsDark) {
              if (topIntensity > intensity) {
                helperIsDark = false;
                validBrightPixel = true;
              }
              else {
                validBrightPixel = true;
              }
            }
            if (validBrightPixel) {
              tape[topIdx] = topColor;
              topIdx++;
              yWalk++;
              xWalk += slope;
            }
            else {
              quit = true;
            }
          }
          // The write follows the same positions the tape was read from and leaves y on the row of
          // the pixel that stopped the walk, which is where the next tape starts.
          if (topIdx > 1) {
            if (isAccurate) {
              radixSort(tape, topIdx, tempHist, MAX_TAPE, sortedTape);
            }
            else {
              interpolateSort(tape, topIdx, sortedTape);
            }
            float xgrab = xStart + y * slope;
            if (invertSort) {
              // The reversed write puts the brightest pixel first; an index that leaves the array
              // ends the write early.
              for (int p = 0; p < topIdx; p++) {
                try {
                  resultPixels[(int) xgrab + ((int) y) * width] = sortedTape[topIdx - 1 - p];
                  y++;
                  xgrab += slope;
                }
                catch (ArrayIndexOutOfBoundsException e) {
                  break;
                }
              }
            }
            else {
              try {
                for (int p = 0; p < topIdx; p++) {
                  resultPixels[(int) xgrab + ((int) y) * width] = sortedTape[p];
                  y++;
                  xgrab += slope;
                }
              }
              catch (ArrayIndexOutOfBoundsException e) {
              }
            }
          }
          else {
            // A one-pixel tape is left unchanged, and the line moves on by one row.
            y += 1;
          }
        }
        // Progress is the share of start positions done. For starts 0.5 to 99.5, the last one
        // reports (99.5 + 1 - 0.5) / 100 = 1.
        if (evalContext.task != null) {
          evalContext.task.reportProgress(Integer.toString(hashCode()), (xStart + 1 - leftMost) / (rightMost - leftMost + 1));
        }
      }
    }
    else {
      //-- sort left to right
      boolean invertSort = false;
      // Leftward directions reverse each written tape, so brightness increases toward the left.
      if (xComp < 0.0) {
        invertSort = true;
      }
      // Vertical shift per column. The rest of this branch mirrors the column branch with the
      // roles of x and y swapped.
      float slope = (float) (yComp / xComp);
      float topMost = Math.round(Math.min(0.5f, -(width - 0.5f) * slope) - 0.5f) + 0.5f;
      float bottomMost = Math.round(Math.max(height - 0.5f, height - 0.5f - (width - 0.5f) * slope) - 0.5f) + 0.5f;
      int[] tape = new int[width];
      int[] sortedTape = new int[width];
      float x, y;
      for (float yStart = topMost; yStart <= bottomMost; yStart++) {
        x = 0;
        if (yStart <= 0 || yStart >= height) {
          if (slope > 0) {
            x = Math.round((0.5f - yStart) / slope);
            y = yStart + x * slope;
          }
          else if (slope < 0) {
            x = Math.round((height - 0.5f - yStart) / slope);
            y = yStart + x * slope;
          }
          else {
            y = yStart;
          }
        }
        else {
          y = yStart;
        }
        int topColor = 0;
        int topIntensity = 0;
        if (x < (width - 1) && y > 0 && y < height) {
          topColor = resultPixels[((int) x) + ((int) y) * width];
          topIntensity = getLum(pixels2[((int) x) + ((int) y) * width]);
        }
        // y stays at the entry point of the line, x is the column where the current tape starts
        while (x < (width - 1) && y > 0 && y < height) {
          int topIdx = 0;
          boolean helperIsBright = false;
          boolean helperIsDark = false;
          boolean quit = false;
          tape[topIdx] = topColor;
          topIdx++;
          if (topIntensity <= intensity) {
            helperIsDark = true;
          }
          float xWalk = x + 1;
          float yWalk = yStart + xWalk * slope;
          if (topIntensity > intensity) {
            helperIsBright = true;
          }
          while (xWalk < width && yWalk > 0 && yWalk < height && !quit) {
            int p2Index = ((int) xWalk) + ((int) yWalk) * width;
            topColor = resultPixels[p2Index];
            int p2lum = getLum(pixels2[p2Index]);
            boolean validBrightPixel = p2lum >= topIntensity;
            topIntensity = p2lum;
            // during the initial bright run and the following dark run every pixel is taken
            if (helperIsBright) {
              if (topIntensity <= intensity) {
                helperIsBright = false;
                helperIsDark = true;
                validBrightPixel = true;
              }
              else {
                validBrightPixel = true;
              }
            }
            else if (helperIsDark) {
              if (topIntensity > intensity) {
                helperIsDark = false;
                validBrightPixel = true;
              }
              else {
                validBrightPixel = true;
              }
            }
            if (validBrightPixel) {
              tape[topIdx] = topColor;
              topIdx++;
              xWalk++;
              yWalk += slope;
            }
            else {
              quit = true;
            }
          }
          if (topIdx > 1) {
            if (isAccurate) {
              radixSort(tape, topIdx, tempHist, MAX_TAPE, sortedTape);
            }
            else {
              interpolateSort(tape, topIdx, sortedTape);
            }
            float ygrab = yStart + x * slope;
            if (invertSort) {
              for (int p = 0; p < topIdx; p++) {
                try {
                  resultPixels[(int) x + ((int) ygrab) * width] = sortedTape[topIdx - 1 - p];
                  x++;
                  ygrab += slope;
                }
                catch (ArrayIndexOutOfBoundsException e) {
                  break;
                }
              }
            }
            else {
              try {
                for (int p = 0; p < topIdx; p++) {
                  resultPixels[(int) x + ((int) ygrab) * width] = sortedTape[p];
                  x++;
                  ygrab += slope;
                }
              }
              catch (ArrayIndexOutOfBoundsException e) {
              }
            }
          }
          else {
            x += 1;
          }
        }
        if (evalContext.task != null) {
          evalContext.task.reportProgress(Integer.toString(hashCode()), (yStart + 1 - topMost) / (bottomMost - topMost + 1));
        }
      }
    }

    long secondPartX = System.nanoTime();

    // Only here do the edited pixels reach the bitmap; until this point it still shows the
    // unsorted state.
    bitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);

    long thirdPartX = System.nanoTime();

  }

  /**
   * Luminance is the plain sum of the three channels, from 0 for black up to 765 for white, with
   * alpha ignored. This range is why the histograms need 766 slots.
   */
  public static int getLum(int c) {
    return Color.red(c) + Color.green(c) + Color.blue(c);
  }

  /**
   * Stable counting sort, by luminance, of the elements at offset + p * len for p from min to max
   * inclusive. destination receives the sorted values from index 0, and they are copied back along
   * the same stride. histogram needs at least 766 slots and destination at least max - min + 1. It
   * returns at once for fewer than two elements.
   */
  public static final void radixSort(int[] tape, int offset, final int min, int max, int len, final int[] histogram, int histogramLen, final int[] destination) {
    if (min >= max) return;
    for (int i = 0; i < histogramLen; i++) histogram[i] = 0;
    int t = offset + min * len;
    for (int p = min; p <= max; p++) {
      int lum = getLum(tape[t]);
      t += len;
      histogram[lum]++;
    }
    int counter = 0;
    for (int i = 0; i < histogramLen; i++) {
      int tmp = histogram[i];
      histogram[i] = counter;
      counter += tmp;
    }
    t = offset + min * len;
    for (int p = min; p <= max; p++) {
      int tt = tape[t];
      int lum = getLum(tt);
      destination[histogram[lum]] = tt;
      histogram[lum]++;
      t += len;
    }
    int w = 0;
    t = offset + min * len;
    int s = min;
    while (s <= max) {
      tape[t] = destination[w];
      t += len;
      s++;
      w++;
    }
  }

  /**
   * Stable counting sort, by luminance, of the first count entries of tape into
   * destination[0..count-1], darkest first; tape itself is unchanged. Example: luminances 300, 10,
   * 300 for colours A, B, C give B, A, C, with equal keys keeping their order.
   */
  public static final void radixSort(int[] tape, int count, final int[] histogram, int histogramLen, final int[] destination) {
    if (count <= 0) return;
    for (int i = 0; i < histogramLen; i++) histogram[i] = 0;
    int t = 0;
    for (int p = 0; p < count; p++) {
      histogram[getLum(tape[t++])]++;
    }
    // Prefix sums turn each count into the first output slot for that luminance.
    int tmp, counter = 0;
    for (int i = 0; i < histogramLen; i++) {
      tmp = histogram[i];
      histogram[i] = counter;
      counter += tmp;
    }
    t = 0;
    for (int p = 0; p < count; p++) {
      int v = tape[t];
      int lum = getLum(v);
      destination[histogram[lum]] = v;
      histogram[lum]++;
      t++;
    }
  }

  /**
   * In-place strided version of the gradient fill below, over p from min to max with t = (p - min)
   * / (max - min). Fewer than two elements are left as they are.
   */
  public static final void interpolateSort(final int[] tape, int offset, int min, int max, int len) {
    if (min >= max) return;
    int darkest = 0xff000000 | -1;
    int brightest = 0xff000000;
    int darkestL = Integer.MAX_VALUE;
    int brightL = Integer.MIN_VALUE;
    for (int p = min; p <= max; p++) {
      int c = tape[offset + p * len];
      int lum = Color.red(c) + Color.green(c) + Color.blue(c);
      if (lum < darkestL) {
        darkestL = lum;
        darkest = c;
      }
      if (lum > brightL) {
        brightL = lum;
        brightest = c;
      }
    }
    for (int p = min; p <= max; p++) {
      float t = (float) (p - min) / (float) (max - min);
      tape[offset + p * len] = Bitmaps.interpolateColors(t, darkest, brightest);
    }
  }

  /**
   * Replaces a run with a gradient instead of reordering it. It finds the darkest and brightest
   * colours by luminance, keeping the first on a tie, and writes count blends from darkest at
   * index 0 to brightest at count - 1. The starting white and black are always overwritten by the
   * first entry. count must be at least 2, as it is in globalPixelSort, since a count of 1 divides
   * 0 by 0.
   */
  public static final void interpolateSort(final int[] tape, int count, final int[] dest) {
    if (count <= 0) return;
    int darkest = 0xff000000 | -1;
    int brightest = 0xff000000;
    int darkestL = Integer.MAX_VALUE;
    int brightL = Integer.MIN_VALUE;
    for (int p = 0; p < count; p++) {
      int c = tape[p];
      int lum = Color.red(c) + Color.green(c) + Color.blue(c);
      if (lum < darkestL) {
        darkestL = lum;
        darkest = c;
      }
      if (lum > brightL) {
        brightL = lum;
        brightest = c;
      }
    }
    for (int p = 0; p < count; p++) {
      float t = (float) p / (float) (count - 1);
      dest[p] = Bitmaps.interpolateColors(t, darkest, brightest);
    }
  }

  /**
   * Exchanges two entries of a strided array at logical positions fixed + leftOffset and fixed +
   * rightOffset, each mapped to offset + position * step.
   */
  public static final void swap(int[] tape, int offset, int fixed, int step, int leftOffset, int rightOffset) {
    int tl = offset + (fixed + leftOffset) * step;
    int tr = offset + (fixed + rightOffset) * step;
    int tmp = tape[tl];
    tape[tl] = tape[tr];
    tape[tr] = tmp;
  }

  /**
   * True when c1's channel sum is strictly below c2's; equal sums give false.
   */
  public static final boolean lowerIntensity(int c1, int c2) {
    return Color.red(c1) + Color.green(c1) + Color.blue(c1) < Color.red(c2) + Color.green(c2) + Color.blue(c2);
  }

  /**
   * Creates a fresh instance and fills it through copyChildren.
   */
  @Override
  public Filter copy() {
    PixelSortedImage2 cp = new PixelSortedImage2();
    copyChildren(cp);
    return cp;
  }

  /**
   * Step function from x to a factor. Values up to 0.01 give 1; the bounds 0.02, 0.05, 0.1 and 0.2
   * give 0.75, 0.5, 0.25 and 0.125; anything above gives 0.05. For example, 0.03 gives 0.5.
   */
  public static final float dampen(float x) {
    if (x <= 0.01) return 1.0f;
    if (x <= 0.02) return 0.75f;
    if (x <= 0.05) return 0.5f;
    if (x <= 0.1) return 0.25f;
    if (x <= 0.2) return 0.125f;
    return 0.05f;
  }

}
