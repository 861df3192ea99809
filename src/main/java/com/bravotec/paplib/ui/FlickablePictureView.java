/*
 * A PictureView that logs horizontal flicks, sets zoom limits from the view and image sizes, and
 * loads the neighbouring camera image on a flick. A LoadImage is built first, which finds the
 * neighbour's URI, then preloadBitmap loads it on a background thread while run is handed off
 * separately. Whichever of the two finishes second puts the image into the model, with both sides
 * coordinating through the displayable flag under the LoadImage's lock.
 */
package com.bravotec.paplib.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravotec.gui.AndroidUtils;
import com.bravotec.gui.PictureView;
import com.bravotec.paplib.Constants;
import com.bravotec.paplib.R;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Settings;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Log;

import java.io.File;
import java.util.List;

public class FlickablePictureView extends PictureView
{
  public FlickablePictureView(Context context)
  {
    super(context);
  }

  public FlickablePictureView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public FlickablePictureView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }


  /**
   * Returns false after asking for the permissions; the outcome arrives later through the activity
   * under request code FLICK_LOAD_PERMISSIONS.
   */
  protected boolean hasReadPermission()
  {
    int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int permission2 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED)
    {
      ActivityCompat.requestPermissions((PapActivity) getContext(),
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
          PapActivity.FLICK_LOAD_PERMISSIONS);
      return false;
    }
    return true;
  }

  static private final String TAG = FlickablePictureView.class.toString();

  protected void flickLeft()
  {
    Log.d(TAG, "flick left " + currentSpeedX);
  }

  protected void flickRight()
  {
    Log.d(TAG, "flick right " + currentSpeedX);
  }

  protected void flickTop()
  {
  }

  protected void flickBottom()
  {
  }

  @Override
  public void computeMinMaxScaling()
  {
    int dw = this.getWidth();
    int dh = this.getHeight();
    // Returns early, keeping the previous limits, while the view is not laid out or no image is
    // set; this also avoids dividing by zero.
    if (dw == 0 || dh == 0 || imageWidth == 0 || imageHeight == 0)
    {
      return;
    }

    float scaleX = dw / (imageWidth * pixelAspectRatio);
    float scaleY = (float) dh / imageHeight;
    float defaultScale = Math.min(scaleX, scaleY);

    float scaleXdezoomed = (dw - dezoomedBorder) / (imageWidth * pixelAspectRatio);
    float scaleYdezoomed = ((float) dh - dezoomedBorder) / imageHeight;
    // Fit scale with dezoomedBorder pixels kept free: with a border of 40, a 1080x1920 view and a
    // 4000x3000 image with aspect ratio 1, this is min(1040/4000, 1880/3000) = 0.26.
    float fillScale = Math.min(scaleXdezoomed, scaleYdezoomed);

    // The step list is replaced under the view's lock, so code that locks the view never sees it
    // cleared but not yet refilled.
    synchronized (this)
    {
      scaleSteps.clear();
      scaleSteps.add(fillScale);
    }
    minScale = fillScale / 4.0f;
    // Keeps maxScale at least minScale, even when fillScale exceeds 400.
    maxScale = Math.max(minScale, 100.0f);
  }

  protected class LoadImage implements Runnable
  {
    public Uri initialSelectedPath = null;
    public LoadImage delegate = null;

    public LoadImage(final int deltaIndex)
    {
      this(deltaIndex, ((PapActivity) getContext()).getModel().getSourcePath());
    }

    /**
     * When flick loading is disabled or sourcePath is null, construction stops early and nextUri
     * stays null, which callers treat as nothing to load.
     */
    public LoadImage(final int deltaIndex, final Uri sourcePath)
    {
      this.deltaIndex = deltaIndex;
      PapActivity activity = (PapActivity) getContext();
      if (activity.flickLoadDisabled())
        return;

      this.initialSelectedPath = sourcePath;
      if (sourcePath == null)
        return;

      Log.d(TAG, "SOURCEPATH: " + sourcePath);
      String p;
      // Content URIs are turned into a file path so they can be compared with the camera image
      // paths.
      if (sourcePath.toString().startsWith("content"))
        p = AndroidUtils.getRealPathFromUri(activity, sourcePath);
      else
        p = sourcePath.getPath();
      Log.d(TAG, "URI: " + p);

      List<String> availableImages = AndroidUtils.getCameraImages(activity);
      int index = -1;
      for (int i = 0; i < availableImages.size(); ++i)
      {
        if (availableImages.get(i).equals(p))
        {
          index = i;
          Log.d(TAG, "======================== SELECTED INDEX: " + index);
          break;
        }
      }

      // Steps by deltaIndex past entries containing SAVE_RESULT_EXTENSION: from index 5 with delta
      // +1, if entry 6 has that extension and entry 7 does not, entry 7 is chosen. If the source
      // is not in the list, index is -1 and nothing is chosen.
      while (index >= 0 && index < availableImages.size())
      {
        index += deltaIndex;
        if (index >= 0 && index < availableImages.size())
        {
          if (!availableImages.get(index).contains(Constants.SAVE_RESULT_EXTENSION))
          {
            Log.d(TAG, "LOADING " + index + ": " + Uri.parse(availableImages.get(index)));
            nextUri = Uri.fromFile(new File(availableImages.get(index)));
            break;
          }
        }
      }
    }

    public Uri nextUri = null;
    public Bitmap bitmap = null;
    public boolean displayable = false;

    public int deltaIndex;

    /**
     * Settings are read on the calling thread; the loading runs on a new thread.
     */
    public void preloadBitmap()
    {
      final PapActivity activity = (PapActivity) getContext();
      final Settings oldSettings = activity.getModel().getSettings();
      new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            bitmap = Bitmaps.loadBitmap(activity, nextUri,
                oldSettings.sourceViewResolution, oldSettings.sourceViewResolution, null);
            // Shares the lock with the synchronized run, so the check of displayable and the
            // setting of it in showBitmap cannot interleave.
            synchronized (LoadImage.this)
            {
              if (bitmap == null)
              {
                Log.d(TAG, "######### BITMAP PROBLEM");
                // Starting a new search from the failed URI in the same direction skips the
                // unreadable file. The delegate inherits displayable, so it shows itself when run
                // has already been called; otherwise later showBitmap calls are forwarded to it.
                LoadImage load = new LoadImage(deltaIndex, nextUri);
                if (load.nextUri != null)
                {
                  delegate = load;
                  delegate.displayable = displayable;
                  initialSelectedPath = initialSelectedPath;
                  delegate.preloadBitmap();
                }
                else
                {
                  Log.d(TAG, "######### NO OTHER BiTMAP");
                  // Try loading the initially selected image itself as last resort.
                  activity.loadImageFromURI(initialSelectedPath, Model.LoadMode.Replace);
                }
              }
              else
              {
                Log.d(TAG, "######### BITMAP LOADED displayable = " + displayable);
                if (displayable)
                {
                  Log.d(TAG, "######### SHOW BITMAP FROM LOAD BITMAP");
                  showBitmap();
                }
              }
            }
          }
          catch (OutOfMemoryError e)
          {
            // bitmap stays null here, so a later showBitmap only marks the load as displayable.
            activity.toast(activity.getString(R.string.load_out_of_memory_error));
          }
        }
      }.start();
    }

    /**
     * If the bitmap is not loaded yet, showBitmap just sets displayable, and the loader thread
     * shows the image once it finishes.
     */
    public synchronized void run()
    {
      Log.d(TAG, "######### SHOW BITMAP FROM RUN");
      showBitmap();
    }


    public void showBitmap()
    {
      if (delegate != null)
      {
        Log.d(TAG, "######### delegate showBitmap");
        delegate.showBitmap();
      }
      else if (bitmap != null)
      {
        Log.d(TAG, "######### showBitmap : " + nextUri);
        PapActivity activity = (PapActivity) getContext();
        Model model = activity.getModel();
        // The model is given nextUri rather than the preloaded bitmap; the bitmap only shows that
        // the file can be loaded.
        model.setSource(getContext(), Model.LoadMode.Replace, nextUri);
        model.cropped = false;
        model.usageStats.imageLoad(activity);
        activity.sendGoogleAnalyticsEvent("Source", "Load", "flick");
      }
      else
      {
        displayable = true;
      }
    }
  }
}
