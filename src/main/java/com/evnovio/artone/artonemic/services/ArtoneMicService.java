/*
 * Runs a microphone-processing session as a started, unbound service. Clients drive it through
 * startService intents carrying KEY_COMMAND, and it answers through broadcasts on
 * BROADCAST_ARTONE_MIC_SERVICE. A receiver registered in onCreate tracks wired and Bluetooth
 * connections as a bit mask plus a current device, and it restarts or stops processing when they
 * change. onStartCommand toggles processing, stores the chosen gain and mic, and calls routeAudio,
 * which maps the plugged or current device and the mic choice onto AudioSystem calls. While
 * processing runs, the service stays in the foreground with the notification built by
 * getNotification.
 */
package com.evnovio.artone.artonemic.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;

import com.evnovio.artone.artonemic.R;
import com.evnovio.artone.artonemic.application.MyApplication;
import com.evnovio.artone.artonemic.audio.AudioProcessing;
import com.evnovio.artone.artonemic.audio.AudioSystem;
import com.evnovio.artone.artonemic.gui.activities.MainActivity;
import com.evnovio.artone.artonemic.gui.custom_views.MicSwitcherView;
import com.evnovio.artone.artonemic.log.MyLog;

public class ArtoneMicService extends Service {

    private AudioManager mAudioManager;

    // Audio Device
    private int mPluggedDevices = DEVICE_NONE;
    /**
     * The current device is the single device the session uses now, while mPluggedDevices is the
     * mask of everything attached; the receiver and COMMAND_ON_OFF keep both, and routeAudio reads
     * them.
     */
    private int mCurrentDevice  = DEVICE_NONE;

    /**
     * These are bit flags, so the mask can hold several: a headset (2) then Bluetooth (4) gives 6,
     * and dropping Bluetooth leaves 2.
     */
    public static final int DEVICE_NONE         = 0;
    public static final int DEVICE_HEADPHONE    = 1;
    public static final int DEVICE_HEADSET      = 2;
    public static final int DEVICE_BLUETOOTH    = 4;

    // Audio Route
    public static final int AUDIO_ROUTE_DEFAULT  = 10;
    /**
     * These are selectors for routeAudio only: DEFAULT picks a route from the plugged mask, and
     * APP applies the mic choice to the current device.
     */
    public static final int AUDIO_ROUTE_APP      = 20;

    /**
     * -1 means not chosen yet, and a missing KEY_MIC extra also yields it; routeAudio makes no
     * call for -1 because it matches neither switch state.
     */
    private int         mMic    = -1;
    /**
     * -1 until a start or set-gain command supplies KEY_GAIN, and -1 is also read when that extra
     * is missing; it is passed to setGainMic unchanged.
     */
    private float       mGain   = -1;
    /**
     * True from a successful start in COMMAND_ON_OFF until any stop; the receiver reroutes and
     * restarts processing only while this is set.
     */
    private boolean     mRunning = false;

    /**
     * Set while the activity is shown. When nothing is left attached, the service stops itself
     * only if this is false, and ACTIVITY_OUT clears it only while running.
     */
    private boolean     mActivityConnected = false;

    /**
     * This is the action of every reply broadcast; each reply carries KEY_COMMAND naming the
     * command it answers, plus KEY_ANSWER.
     */
    public static final String BROADCAST_ARTONE_MIC_SERVICE =
            "Broadcast Artone Mic Service  com.evnovio.artone.artonemic.services";

    public static final String KEY_COMMAND          = "ArtoneMicService Key Command";

    public static final String KEY_ANSWER           = "ArtoneMicService Key Answer";

    public static final String COMMAND_ACTIVITY_IN  = "ArtoneMicService Command Activity In";
    public static final String COMMAND_ACTIVITY_OUT = "ArtoneMicService Command Activity Out";
    public static final String COMMAND_ON_OFF       = "ArtoneMicService Command On Off";
    public static final String COMMAND_SET_MIC      = "ArtoneMicService Command Set Mic";
    public static final String COMMAND_SET_GAIN     = "ArtoneMicService Command Set Gain";

    public static final String KEY_GAIN         = "ArtoneMicService Key Gain";
    public static final String KEY_MIC          = "ArtoneMicService Key Mic";
    public static final String KEY_MIC_ENABLE   = "ArtoneMicService Key Mic Enable";

    public static final String ANSWER_ERROR     = "ArtoneMicService Answer Error";
    public static final String ANSWER_OK        = "ArtoneMicService Answer OK";

    // Service Implementation --------------------------------------------------------------------------

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service cannot be bound: clients reach it only through startService intents and
        // listen for its broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d("Сервис onCreate");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mHeadsetPlugReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if( (action != null) && !action.isEmpty()) {
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // State 0 means unplugged and 1 means plugged; the -1 default lands in the
                        // default branch and leaves both fields unchanged. A non-zero microphone
                        // marks a headset with its own mic.
                        int state = intent.getIntExtra("state", -1);
                        int microphone = intent.getIntExtra("microphone", 0);
                        switch(state) {
                            case 0:
                                // Both wired bits are cleared because the unplug extra does not
                                // say which one left; the current device falls back to what
                                // remains, e.g. 6 becomes 4, Bluetooth.
                                mPluggedDevices = mPluggedDevices & ~DEVICE_HEADPHONE & ~DEVICE_HEADSET;
                                mCurrentDevice = mPluggedDevices;
                                break;
                            case 1:
                                if(microphone == 0) {
                                    mPluggedDevices = mPluggedDevices | DEVICE_HEADPHONE;
                                    mCurrentDevice = DEVICE_HEADPHONE;
                                } else {
                                    mPluggedDevices = mPluggedDevices | DEVICE_HEADSET;
                                    mCurrentDevice = DEVICE_HEADSET;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        mPluggedDevices = mPluggedDevices | DEVICE_BLUETOOTH;
                        mCurrentDevice = DEVICE_BLUETOOTH;
                    }
                    else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        mPluggedDevices = mPluggedDevices & ~DEVICE_BLUETOOTH;
                        // The current device becomes the remaining mask, e.g. 6 becomes 2, the
                        // headset.
                        mCurrentDevice = mPluggedDevices;
                    }

                    // Nothing is left attached, so the receiver reports off, stops processing and
                    // the foreground notification, and stops the service unless the activity is
                    // still connected.
                    if(mCurrentDevice == DEVICE_NONE) {
                        Intent intentArtoneCallback = new Intent(BROADCAST_ARTONE_MIC_SERVICE);
                        intentArtoneCallback.putExtra(KEY_COMMAND, COMMAND_ON_OFF);
                        intentArtoneCallback.putExtra(KEY_ANSWER, ANSWER_ERROR);
                        sendBroadcast(intentArtoneCallback);

                        AudioProcessing.getInstance().stopProcessing();
                        stopForeground(true);
                        mRunning = false;

                        if(!mActivityConnected)
                            stopSelf();
                    }
                    else {
                        // A device changed while running: send a fresh ON_OFF OK reply whose
                        // mic-enable flag is false only for headphones, reroute, restart
                        // processing, and apply the stored gain again after the restart.
                        if(mRunning) {
                            // Headphones have no microphone, so the phone's is forced.
                            if(mCurrentDevice == DEVICE_HEADPHONE)
                                mMic = MicSwitcherView.STATE_TELEPHONE;

                            Intent intentArtoneCallback = new Intent(BROADCAST_ARTONE_MIC_SERVICE);
                            intentArtoneCallback.putExtra(KEY_COMMAND, COMMAND_ON_OFF);
                            intentArtoneCallback.putExtra(KEY_ANSWER, ANSWER_OK);
                            intentArtoneCallback.putExtra(KEY_MIC_ENABLE,
                                    !(mCurrentDevice == DEVICE_HEADPHONE) );
                            sendBroadcast(intentArtoneCallback);

                            routeAudio(AUDIO_ROUTE_APP);
                            AudioProcessing.getInstance().stopProcessing();
                            AudioProcessing.getInstance().startProcessing();
                            AudioProcessing.getInstance().setGainMic(mGain);
                        }
                    }
                }
            }
        };

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the last wired
        // state at once and fills the device fields.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mHeadsetPlugReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry KEY_COMMAND; a command that matches no branch below
        // changes nothing and sends no reply.
        String command = intent.getStringExtra(KEY_COMMAND);

        MyLog.d("SERVICE onStartCommand = " + command);

        Intent intentArtoneCallback = new Intent(BROADCAST_ARTONE_MIC_SERVICE);

        if(command.equals(COMMAND_ACTIVITY_IN)) {
            // When the activity returns while processing runs, it receives the current gain, mic
            // and mic-enable flag, under answer ERROR.
            if(mRunning) {
                intentArtoneCallback.putExtra(KEY_COMMAND, COMMAND_ACTIVITY_IN);
                intentArtoneCallback.putExtra(KEY_ANSWER, ANSWER_ERROR);
                intentArtoneCallback.putExtra(KEY_GAIN, mGain);
                intentArtoneCallback.putExtra(KEY_MIC, mMic);
                intentArtoneCallback.putExtra(KEY_MIC_ENABLE, !(mCurrentDevice == DEVICE_HEADPHONE) );
                sendBroadcast(intentArtoneCallback);
            }
            mActivityConnected = true;
        }
        else if(command.equals(COMMAND_ACTIVITY_OUT)) {
            // When not running, nothing keeps the service alive, so it stops; while running it
            // stays and only forgets the activity.
            if(!mRunning)
                stopSelf();
            else
                mActivityConnected = false;
        }
        else if(command.equals(COMMAND_ON_OFF)) {

            MyLog.d("COMMAND_ON_OFF = " + mCurrentDevice);
            // A stored, non-empty Bluetooth address makes Bluetooth the current device before the
            // toggle, even if no connect broadcast has arrived.
            if(mCurrentDevice != DEVICE_BLUETOOTH &&
                        !MyApplication.getInstance().getBluetoothDeviceAddress().equals("")) {
                    mPluggedDevices = mPluggedDevices | DEVICE_BLUETOOTH;
                    mCurrentDevice = DEVICE_BLUETOOTH;
            }

            // This is a toggle: a running session is stopped, the reply is ON_OFF with ERROR, and
            // the route returns to the default for the plugged mask.
            if(mRunning) {

                mRunning = false;

                intentArtoneCallback.putExtra(KEY_COMMAND, COMMAND_ON_OFF);
                intentArtoneCallback.putExtra(KEY_ANSWER, ANSWER_ERROR);
                sendBroadcast(intentArtoneCallback);

                AudioProcessing.getInstance().stopProcessing();

                stopForeground(true);
                routeAudio(AUDIO_ROUTE_DEFAULT);
            }
            else {
                // Starting needs a current device; with DEVICE_NONE nothing is sent and mRunning
                // stays false.
                if (mCurrentDevice != DEVICE_NONE) {
                    // Headphones have no microphone.
                    if(mCurrentDevice == DEVICE_HEADPHONE)
                        mMic = MicSwitcherView.STATE_TELEPHONE;
                    else
                        mMic = intent.getIntExtra(KEY_MIC, -1);

                    intentArtoneCallback.putExtra(KEY_COMMAND, COMMAND_ON_OFF);
                    intentArtoneCallback.putExtra(KEY_ANSWER, ANSWER_OK);
                    intentArtoneCallback.putExtra(KEY_MIC_ENABLE, !(mCurrentDevice == DEVICE_HEADPHONE) );
                    sendBroadcast(intentArtoneCallback);

                    // The gain is read before routing and processing start, so setGainMic below
                    // receives this request's value.
                    mGain = intent.getFloatExtra(KEY_GAIN, -1);

                    routeAudio(AUDIO_ROUTE_APP);

                    AudioProcessing.getInstance().startProcessing();
                    AudioProcessing.getInstance().setGainMic(mGain);

                    // The foreground id is a fixed non-zero value; stopForeground(true) in the
                    // stop paths removes this notification.
                    startForeground(1234, getNotification());
                    mRunning = true;
                }
            }

        }
        else if(command.equals(COMMAND_SET_GAIN)) {
            // The new gain is applied whether or not processing runs, and it is remembered for the
            // receiver's restarts.
            mGain = intent.getFloatExtra(KEY_GAIN, -1);
            AudioProcessing.getInstance().setGainMic(mGain);
        }
        else if(command.equals(COMMAND_SET_MIC)) {
            MyLog.d("SERVICE COMMAND_SET_MIC = " + intent.getIntExtra(KEY_MIC, -1));
            // Only the switch's two states change the route, and only for a headset or Bluetooth
            // device.
            mMic = intent.getIntExtra(KEY_MIC, -1);
            // The service reroutes at once with the new choice and does not restart the session.
            routeAudio(AUDIO_ROUTE_APP);
        }

        // The system does not restart the service if it is killed, and all state lives only in
        // these fields.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MyLog.d("Сервис onDestroy");
        // This pairs with the registerReceiver call in onCreate; the receiver must be registered
        // once and unregistered once.
        unregisterReceiver(mHeadsetPlugReceiver);
        super.onDestroy();
    }



    /**
     * DEFAULT chooses from the whole plugged mask with the phone mic for Bluetooth and headphones,
     * while APP uses only the current device and the stored mic choice.
     */
    private void routeAudio(int audioRoute) {
        switch (audioRoute) {
            case AUDIO_ROUTE_DEFAULT:
                // The flags are 1, 2 and 4, so a mask of at least 4 has the Bluetooth bit set
                // whatever else is plugged, e.g. 5 or 6.
                if(mPluggedDevices >= DEVICE_BLUETOOTH) {
                    AudioSystem.getInstance().routeAudioBlueTooth(AudioSystem.MIC_ON_TELEPHONE, mAudioManager);
                }
                else if(mPluggedDevices == (DEVICE_HEADPHONE)) {
                    AudioSystem.getInstance().routeAudioWiredHeadSet(AudioSystem.MIC_ON_TELEPHONE, mAudioManager);
                }
                else if(mPluggedDevices == (DEVICE_HEADSET)) {
                    AudioSystem.getInstance().routeAudioWiredHeadSet(AudioSystem.MIC_ON_HEADSET, mAudioManager);
                }
                else if(mCurrentDevice == DEVICE_NONE) {
                    AudioSystem.getInstance().routeAudioWithoutDevice(mAudioManager);
                }
                break;
            case AUDIO_ROUTE_APP:
                // Headphones and DEVICE_NONE get no call here, so the route is left as it was.
                switch (mCurrentDevice) {
                    case DEVICE_HEADSET:
                        if(mMic == MicSwitcherView.STATE_TELEPHONE)
                            AudioSystem.getInstance().routeAudioWiredHeadSet(AudioSystem.MIC_ON_TELEPHONE, mAudioManager);
                        if(mMic == MicSwitcherView.STATE_HEADSET)
                            AudioSystem.getInstance().routeAudioWiredHeadSet(AudioSystem.MIC_ON_HEADSET, mAudioManager);
                        break;
                    case DEVICE_BLUETOOTH:
                        if(mMic == MicSwitcherView.STATE_TELEPHONE)
                            AudioSystem.getInstance().routeAudioBlueTooth(AudioSystem.MIC_ON_TELEPHONE, mAudioManager);
                        if(mMic == MicSwitcherView.STATE_HEADSET)
                            AudioSystem.getInstance().routeAudioBlueTooth(AudioSystem.MIC_ON_HEADSET, mAudioManager);
                        break;
                }
                break;
        }
    }


    private BroadcastReceiver mHeadsetPlugReceiver;


    // Utils
    private Notification getNotification () {
        // Prepare intent which is triggered if the notification is selected
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and makes a new one, so a
        // tap opens MainActivity with this intent.
        PendingIntent pIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // The drawable resource must be a bitmap, or the cast throws ClassCastException.
        BitmapDrawable bitmapDrawable =
                (BitmapDrawable) getResources().getDrawable(R.drawable.logo_artone);

        assert bitmapDrawable != null;
        Bitmap bmp = bitmapDrawable.getBitmap();

        mBuilder.setContentIntent(pIntent)
                .setContentTitle(getResources().getString(R.string.notification_title)) // Текст заголовка
                .setContentText(getResources().getString(R.string.notification_description)) // Текст
                        // уведомления
                .setLargeIcon(bmp) // большая картинка
                .setSmallIcon(R.drawable.icon_tray)
                .setShowWhen(false)
                .setAutoCancel(true) // Помечает нотификацию как прочитанную. Иконка исчезнет из строки
                // уведомлений.
        ;

        return mBuilder.build();
    }
}
