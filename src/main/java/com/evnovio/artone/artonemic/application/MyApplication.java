/*
 * Keeps a process-wide reference to the Application object and a Bluetooth headset profile proxy,
 * so other classes can look up the address of a connected headset. onCreate stores the instance
 * and requests the proxy, the listener sets or clears mBluetoothHeadset as the service comes and
 * goes, and onTerminate closes the proxy again.
 */
package com.evnovio.artone.artonemic.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.util.Log;

public class MyApplication extends Application{

    /**
     * Set in onCreate, so getInstance returns null until that has run.
     */
    private static MyApplication mSingletone;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothProfile.ServiceListener mProfileListener;
    private BluetoothHeadset mBluetoothHeadset;

    private BroadcastReceiver mHeadsetPlugReceiver;

    public static MyApplication getInstance(){
        return mSingletone;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSingletone = this;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mProfileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d("QQQ", "BLUETOOTH = " + profile);
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    mBluetoothHeadset.getConnectedDevices();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Clearing the proxy makes getBluetoothDeviceAddress fall back to an empty string
                // until the service connects again.
                mBluetoothHeadset = null;
            }
        };
        // The headset proxy arrives asynchronously in onServiceConnected, so until then
        // mBluetoothHeadset is null and getBluetoothDeviceAddress returns an empty string. A
        // device without Bluetooth has no adapter, and the proxy then never comes.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
    }

    @Override
    public void onTerminate() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        super.onTerminate();
    }

    /**
     * Returns the address of the first device in the connected list, so with several headsets
     * connected only that one is reported, and with none it returns an empty string.
     */
    public String getBluetoothDeviceAddress() {
        if (mBluetoothHeadset == null || mBluetoothHeadset.getConnectedDevices().isEmpty()) {
            return "";
        } else {
            return mBluetoothHeadset.getConnectedDevices().get(0).getAddress();
        }
    }

}
