/*
 * Switches audio routing between no external device, a wired headset and a Bluetooth headset. It
 * does this by telling the hidden android.media.AudioSystem, through reflection, that given output
 * and input devices are connected (1) or disconnected (0), together with AudioManager mode and SCO
 * calls. Each route method marks the devices of the other routes as disconnected and its own as
 * connected, with the mic argument choosing whether input comes from the phone or the headset.
 * Bluetooth entries carry the headset address from MyApplication, which is empty until the headset
 * proxy has connected. Reflection failures are caught and logged and give -1, so a route method
 * carries on past a device that failed.
 */
package com.evnovio.artone.artonemic.audio;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.evnovio.artone.artonemic.application.MyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AudioSystem {

    /**
     * Values for the mic argument of the route methods: input from the phone's own microphone or
     * from the headset.
     */
    public static final int MIC_ON_TELEPHONE = 0;
    public static final int MIC_ON_HEADSET = 1;

    private static AudioSystem mSingletone;

    public static AudioSystem getInstance() {
        if (mSingletone == null) {
            mSingletone = new AudioSystem();
        }
        return mSingletone;
    }

    /**
     * Sets normal mode, stops SCO and marks all six wired and Bluetooth devices disconnected, so
     * no external device is reported.
     */
    public void routeAudioWithoutDevice(AudioManager mAudioManager) {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);

        setDeviceConnectionState("DEVICE_OUT_WIRED_HEADSET", 0, "", "");
        setDeviceConnectionState("DEVICE_OUT_WIRED_HEADPHONE", 0, "", "");
        setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_SCO_HEADSET", 0,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");
        setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_A2DP", 0,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");
        setDeviceConnectionState("DEVICE_IN_BLUETOOTH_SCO_HEADSET", 0,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");
        setDeviceConnectionState("DEVICE_IN_WIRED_HEADSET", 0, "", "");
    }

    /**
     * The Bluetooth devices are disconnected first, then mic picks which wired devices are
     * reported.
     */
    public void routeAudioWiredHeadSet(int mic, AudioManager mAudioManager) {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);

        setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_SCO_HEADSET", 0,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");
        setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_A2DP", 0,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");
        setDeviceConnectionState("DEVICE_IN_BLUETOOTH_SCO_HEADSET", 0,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");

        // A mic value other than the two constants matches no case, leaving the wired device
        // states unchanged.
        switch(mic) {
            case MIC_ON_TELEPHONE: {
                // With the phone mic, only the headphone output, which has no mic, is reported, so
                // input stays on the phone.
                setDeviceConnectionState("DEVICE_OUT_WIRED_HEADSET", 0, "", "");
                setDeviceConnectionState("DEVICE_OUT_WIRED_HEADPHONE", 1, "", "");
                setDeviceConnectionState("DEVICE_IN_WIRED_HEADSET", 0, "", "");
                break;
            }
            case MIC_ON_HEADSET: {
                // With the headset mic, both the wired headset output and its input are reported
                // as connected.
                setDeviceConnectionState("DEVICE_OUT_WIRED_HEADSET", 1, "", "");
                setDeviceConnectionState("DEVICE_OUT_WIRED_HEADPHONE", 0, "", "");
                setDeviceConnectionState("DEVICE_IN_WIRED_HEADSET", 1, "", "");
                break;
            }
        }
    }

    /**
     * Unlike the other routes, the mode and SCO settings here depend on mic and are applied after
     * the SCO devices are marked connected.
     */
    public void routeAudioBlueTooth(int mic, AudioManager mAudioManager) {
        setDeviceConnectionState("DEVICE_OUT_WIRED_HEADSET", 0, "", "");
        setDeviceConnectionState("DEVICE_OUT_WIRED_HEADPHONE", 0, "", "");
        setDeviceConnectionState("DEVICE_IN_WIRED_HEADSET", 0, "", "");
        setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_SCO_HEADSET", 1,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");
        setDeviceConnectionState("DEVICE_IN_BLUETOOTH_SCO_HEADSET", 1,
                MyApplication.getInstance().getBluetoothDeviceAddress(), "");

        switch(mic) {
            case MIC_ON_TELEPHONE: {
                // With the phone mic, SCO is turned off and A2DP is marked connected for playback.
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
                setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_A2DP", 1,
                        MyApplication.getInstance().getBluetoothDeviceAddress(), "");
                break;
            }
            case MIC_ON_HEADSET: {
                // With the headset mic, communication mode and SCO carry both directions, and A2DP
                // is marked disconnected.
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.startBluetoothSco();
                mAudioManager.setBluetoothScoOn(true);
                setDeviceConnectionState("DEVICE_OUT_BLUETOOTH_A2DP", 0,
                        MyApplication.getInstance().getBluetoothDeviceAddress(), "");
                break;
            }
        }
    }

    /**
     * Looks up the named constant on android.media.AudioSystem and queries its state with an empty
     * address; any failure returns -1.
     */
    private int getDeviceConnectionState(String deviceString) {
        int state = -1;
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Field deviceField = audioSystem.getDeclaredField(deviceString);
            // The field is static, so the object passed to get is ignored.
            Integer device = (Integer) deviceField.get(Integer.TYPE);
            Method getDeviceConnectionState =
                    audioSystem.getMethod("getDeviceConnectionState",
                            Integer.TYPE, String.class);
            state = (Integer) getDeviceConnectionState.invoke(audioSystem, device, "");
        } catch (Exception exception) {
            Log.e("QQQ", "getDeviceConnectionState failed: " + exception);
        }

        return state;
    }

    // state: 1 marks the device as connected, 0 as disconnected
    private int setDeviceConnectionState(String deviceString, int state, String deviceAddress, String deviceName) {
        // Stays -1 if the class, field or method lookup or the call fails.
        int result = -1;
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Field deviceField = audioSystem.getDeclaredField(deviceString);
            Integer device = (Integer) deviceField.get(Integer.TYPE);
            Method setDeviceConnectionState;
            // From API 23 (M) the method is looked up and called with an extra device name string;
            // older versions take only the address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setDeviceConnectionState = audioSystem.getMethod("setDeviceConnectionState",
                        Integer.TYPE, Integer.TYPE, String.class, String.class);
            } else {
                setDeviceConnectionState = audioSystem.getMethod("setDeviceConnectionState",
                        Integer.TYPE, Integer.TYPE, String.class);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = (Integer) setDeviceConnectionState.invoke(audioSystem, device,
                        state, deviceAddress, deviceName);
            } else {
                result = (Integer) setDeviceConnectionState.invoke(audioSystem, device,
                        state, deviceAddress);
            }
        } catch (Exception exception) {
            Log.e("QQQ", "setDeviceConnectionState failed: "
                    + exception);
        }
        return result;
    }

    /**
     * Both arguments are names of AudioSystem constants, resolved by reflection to their int
     * values before the call.
     */
    private int setForceUse(String usage, String config) {
        int result = -1;
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");

            Field configField = audioSystem.getDeclaredField(config);
            Integer configInt = (Integer) configField.get(Integer.TYPE);
            Field usageField = audioSystem.getDeclaredField(usage);
            Integer usageInt = (Integer) usageField.get(Integer.TYPE);

            Method setForceUse = audioSystem.getMethod("setForceUse",
                    Integer.TYPE, Integer.TYPE);

            // The method is static, so it is invoked with a null receiver.
            result = (Integer) setForceUse.invoke(null, usageInt, configInt);
        } catch (Exception exception) {
            Log.e("QQQ", "getDeviceConnectionState failed: "
                    + exception);
        }
        return result;
    }
}
