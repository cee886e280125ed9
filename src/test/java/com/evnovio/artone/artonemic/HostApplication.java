package com.evnovio.artone.artonemic;

import android.Manifest;

import com.evnovio.artone.artonemic.application.MyApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the start: Android's installer grants the manifest's normal permissions
 * before the app runs, Robolectric grants none. RECORD_AUDIO, a runtime one, stays ungranted.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        super.onCreate();
    }
}
