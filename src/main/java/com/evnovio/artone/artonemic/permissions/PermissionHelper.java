package com.evnovio.artone.artonemic.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions. The answer to a request arrives in the activity's
 * onRequestPermissionsResult under the request code used here.
 */
public class PermissionHelper {

    public static final int REQUEST_CODE_AUDIO_RECORD = 1001;

    /**
     * Returns true when RECORD_AUDIO is granted; otherwise requests it and returns false.
     */
    public static boolean rpAudioRecord(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_AUDIO_RECORD);
        return false;
    }

    /**
     * Opens this app's page of the system settings, where its permissions can be granted.
     */
    public static void showActivityPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
