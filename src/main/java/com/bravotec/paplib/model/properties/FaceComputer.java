/*
 * Detects faces in a Bitmap passed to eval and reports each one relative to the whole source
 * image. The image is shrunk so neither side exceeds 1600 pixels and converted to RGB_565 before
 * Android's FaceDetector runs. Each face's midpoint becomes an offset from the image centre and
 * its eye distance a length, both divided by the source diagonal. Input that is not a Bitmap
 * yields null.
 */
package com.bravotec.paplib.model.properties;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.bravotec.util.Function1;
import com.bravotec.util.Log;

/**
 * Computes face information for the given bitmap.
 *
 */
public class FaceComputer implements Function1
{
  /**
   * Also the length of the returned array; slots beyond the faces found stay null.
   */
  protected int maxFaceCount; // Maximum number of faces to find.

  public FaceComputer(int maxFaceCount)
  {
    this.maxFaceCount = maxFaceCount;
  }

  @Override
  public Object eval(Object e)
  {
    if (!(e instanceof Bitmap))
    {
      return null;
    }
    Log.d(TAG, "@@@@@@@@@@@@@@@@@ Got SHA1 match - computing source properties");
    long startTime = System.currentTimeMillis();
    Bitmap bitmap = (Bitmap) e;
    int sourceImageWidth = bitmap.getWidth();
    int sourceImageHeight = bitmap.getHeight();
    float sourceDiagonalSize = (float) Math.sqrt(
        sourceImageWidth * sourceImageWidth + sourceImageHeight * sourceImageHeight);
    float scaleX = 1600.0f / sourceImageWidth;
    float scaleY = 1600.0f / sourceImageHeight;
    // Capping at 1 means images are only shrunk, never enlarged: 4000x3000 gives scaleX 0.4 and
    // scaleY 0.533, so scale is 0.4 and the working copy is 1600x1200.
    float scale = Math.min(1.0f, Math.min(scaleX, scaleY));
    Matrix m = new Matrix();
    m.postScale(scale, scale);
    if (scale != 1.0f)
    {
      // Scale source image if too large.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
    // Android's FaceDetector only accepts RGB_565 bitmaps, so the bitmap is converted.
    if (bitmap.getConfig() != Bitmap.Config.RGB_565)
    {
      bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
    }

    Log.d(TAG, "face detection scale = " + scale + " w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());

    FaceDetector detector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), maxFaceCount);
    FaceDetector.Face[] faces = new FaceDetector.Face[maxFaceCount];
    int actualFaces = detector.findFaces(bitmap, faces);
    Face[] answer = new Face[maxFaceCount];
    for (int i = 0; i < maxFaceCount; i++)
    {
      FaceDetector.Face face = faces[i];
      if (face != null)
      {
        PointF mid = new PointF();
        face.getMidPoint(mid);
        // Undoes the downscale and divides by the source diagonal: for 4000x3000 the diagonal is
        // 5000, so amount is 1/(0.4*5000) = 1/2000, and a midpoint at (1000, 600) gives fx =
        // (1000-800)/2000 = 0.1 and fy = 0.
        float amount = 1.0f / (scale * sourceDiagonalSize);
        float fx = (mid.x - bitmap.getWidth() / 2) * amount;
        float fy = (mid.y - bitmap.getHeight() / 2) * amount;
        float eyeDistance = face.eyesDistance() * amount;
        answer[i] = new Face(fx, fy, eyeDistance, face.confidence());
      }
    }
    long endTime = System.currentTimeMillis();
    Log.d(TAG, "@@@@@@@@@@@@@@@@@ Face detection took " + (endTime - startTime) + "ms and found " + actualFaces + " faces.");
    return answer;
  }

  /**
   * x, y and eyeDistance are fractions of the source diagonal, so they do not depend on the
   * working scale; confidence is FaceDetector's own value.
   */
  public static class Face
  {
    public float x;
    public float y;
    public float eyeDistance;
    public float confidence;

    public Face(float x, float y, float eyeDistance, float confidence)
    {
      this.x = x;
      this.y = y;
      this.eyeDistance = eyeDistance;
      this.confidence = confidence;
    }
  }

  public static final String TAG = FaceComputer.class.toString();
}
