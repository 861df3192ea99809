package com.bravotec.paplib.ui.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravotec.paplib.R;
import com.bravotec.paplib.ui.PapActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts an ACTION_IMAGE_CAPTURE whose output goes to a new file in the public Pictures directory.
 * The caller reads the result through getCurrentPhotoURI.
 */
public class CameraIntentHelper {

    protected Uri currentPhotoURI;

    public void checkPermissionsAndTakePicture(final PapActivity activity) {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            activity.toastShort(activity.getString(R.string.error_no_camera));
            return;
        }
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is not yet granted, the picture is not taken now. The activity's
        // permission result for CAMERA_REQUEST_PERMISSIONS has to call takePicture.
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            takePicture(activity);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PapActivity.CAMERA_REQUEST_PERMISSIONS);
        }
    }

    public void takePicture(PapActivity activity) {
        activity.sendGoogleAnalyticsEvent("Source", "Camera", "");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go

        File photoFile = null;
        try {
            // On failure the user sees a toast with the exception message, and no intent is
            // started.
            photoFile = createPhotoFile();
        } catch (IOException ex) {
            activity.toast(activity.getString(R.string.error_camera) + " (" + ex.getMessage() + ")");
            // Error occurred while creating the File
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // REQUEST_IMAGE_CAPTURE identifies this capture in onActivityResult.
            activity.startActivityForResult(takePictureIntent, PapActivity.REQUEST_IMAGE_CAPTURE);
        }
    }

    private File createPhotoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number after the prefix, so two shots in the same second
        // get different names.
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Set before the camera runs. It stays set even if the capture is cancelled, and the file
        // is not deleted.
        currentPhotoURI = Uri.fromFile(image);

        return image;
    }

    public Uri getCurrentPhotoURI() {
        return currentPhotoURI;
    }
}
