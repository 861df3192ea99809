package com.bravotec.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

/**
 * Runs a callback once the listed permissions are handled. checkAndRun runs it at once if every
 * permission is granted; otherwise it stores the callback by request code and requests the
 * permissions. The activity must then pass that code to onPermission, which runs the callback and
 * removes it.
 */
public class PermissionHandler {

    protected Activity activity;

    public PermissionHandler(
            Activity activity
    ) {
        this.activity = activity;
    }

    protected HashMap<Integer, Runnable> continuationsByCode =
            new HashMap<>();

    public void checkAndRun(
            Runnable continuation,
            String... permissions) {

        // An empty permission list leaves this false, so the callback runs at once.
        boolean needsRequest = false;
        int[] permissionStatuses = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            permissionStatuses[i] = ContextCompat.checkSelfPermission(
                    activity,
                    permissions[i]);

            needsRequest |= permissionStatuses[i] !=
                    PackageManager.PERMISSION_GRANTED;
        }

        if (!needsRequest) {
            continuation.run();
        } else {
            // The key is the Runnable's hash code, so requesting again with the same Runnable
            // replaces its entry.
            int requestCode = continuation.hashCode();
            continuationsByCode.put(requestCode, continuation);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Runs the callback whether the permissions were granted or denied. An unknown code does
     * nothing.
     */
    public void onPermission(int requestCode) {
        Runnable c = continuationsByCode.get(requestCode);
        if (c != null) {
            continuationsByCode.remove(requestCode);
            c.run();
        }
    }

}
