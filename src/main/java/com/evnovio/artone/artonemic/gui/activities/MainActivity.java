/*
 * Screen that drives a background microphone service: user actions on the mic switch, circular
 * gain control and on/off button become command intents sent with startService, and the controls
 * are updated from the answers the service broadcasts back. A separate seek bar reads and writes
 * the device music-stream volume directly through AudioManager and follows system volume changes.
 * The controls start locked and are unlocked only by a service answer. Both receivers are
 * registered in onResume and unregistered in onPause, and the switch position and gain progress
 * are saved to default shared preferences on pause and restored on resume.
 */
package com.evnovio.artone.artonemic.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnovio.artone.artonemic.R;
import com.evnovio.artone.artonemic.gui.custom_views.CircularSeekBar;
import com.evnovio.artone.artonemic.gui.custom_views.MicSwitcherView;
import com.evnovio.artone.artonemic.permissions.PermissionHelper;
import com.evnovio.artone.artonemic.services.ArtoneMicService;

public class MainActivity extends AppCompatActivity {

    /**
     * Keys under which onPause stores the switch state (1 or 2) and the gain progress (0..100),
     * read back in onResume.
     */
    private static final String SP_KEY_GAIN = "MainActivity SharedPreferences Key Gain";
    private static final String SP_KEY_MIC = "MainActivity SharedPreferences Key Mic";

    private AudioManager mAudioManager;

    private BroadcastReceiver mBroadcastReceiverVolume;

    private BroadcastReceiver mBroadcastReceiverService;

    private CircularSeekBar mGainSeek;
    private MicSwitcherView mMicSwitcherView;
    private SeekBar mDinamicSeek;
    private TextView mTextViewOnOff;
    private LinearLayout mLinearLayoutBlock;
    private ImageView mImageViewOnOff;
    private ImageView mImageViewVolume;


    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Настройки приложения
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // елемент блокировки GUI
        mLinearLayoutBlock = (LinearLayout) findViewById(R.id.block_relativeLayout_mic);

        //****************** Блок MicSwitcher ******************//
        mMicSwitcherView = (MicSwitcherView) findViewById(R.id.micSwitcherView);
        mMicSwitcherView.init();
        // Each change of the switch position is forwarded at once as a set-mic command carrying
        // the new state, STATE_HEADSET or STATE_TELEPHONE.
        mMicSwitcherView.setStateChangedListener(new MicSwitcherView.OnStateChangedListener() {
            @Override
            public void onChanged(int state) {
                Intent intent = new Intent(MainActivity.this, ArtoneMicService.class);
                intent.putExtra(ArtoneMicService.KEY_COMMAND, ArtoneMicService.COMMAND_SET_MIC);
                intent.putExtra(ArtoneMicService.KEY_MIC, state);
                startService(intent);
            }
        });

        //****************** Блок Gain ******************//
        // SeekBar Микрофона
        mGainSeek = (CircularSeekBar) findViewById(R.id.gainSeekBar);
        // Gain is kept as an integer 0..100 in the view and sent to the service as a fraction,
        // e.g. progress 50 becomes 0.5f.
        mGainSeek.setMax(100);
        mGainSeek.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {

            }

            // The gain is sent only when the finger is lifted, not on every progress change, so
            // one drag produces one command instead of a stream of them.
            @Override
            public void onKeyUp() {
                Intent intent = new Intent(MainActivity.this, ArtoneMicService.class);
                intent.putExtra(ArtoneMicService.KEY_COMMAND, ArtoneMicService.COMMAND_SET_GAIN);
                intent.putExtra(ArtoneMicService.KEY_GAIN, mGainSeek.getProgress() * 1.0f / mGainSeek.getMax());
                startService(intent);
            }
        });

        //****************** Блок Dinamic ******************//
        // SeekBar громкости для телефона
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mImageViewVolume = (ImageView) findViewById(R.id.iv_volume);
        mDinamicSeek = (SeekBar) findViewById(R.id.dinamicSeekBar);
        mDinamicSeek.setMax(100);
        // The volume maps to 0..100 and is rounded, e.g. volume 7 of max 15 gives 46.7, shown as 47.
        mDinamicSeek.setProgress(Math.round(
                        100f * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        ));
        mDinamicSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the system volume; setProgress calls from the volume
                // receiver also reach this listener with fromUser false, and skipping them keeps
                // the volume from being written back in a loop.
                if (fromUser) {
                    float x = progress * 1.0f / seekBar.getMax();
                    // Progress 47 gives x 0.47, and with a maximum of 15 the stream is set to
                    // round(7.05) = 7; flag 0 changes the volume without showing the system volume
                    // panel or playing a sound.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(
                                    (x) * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            ),
                            0/* Flag */
                    );
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        //****************** Блок Кнопка ВКЛ ВЫКЛ ******************//
        // Текст Вкл Выкл
        mTextViewOnOff = (TextView) findViewById(R.id.tv_on_off);
        // картинка Вкл выкл
        mImageViewOnOff = (ImageView) findViewById(R.id.iv_on_off);
        // Кнопка Вкл Выкл
        RelativeLayout rlOnOff = (RelativeLayout) findViewById(R.id.rl_on_off);
        rlOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on/off command also carries the current switch state and gain fraction, so
                // the service gets both in the same request.
                Intent intent = new Intent(MainActivity.this, ArtoneMicService.class);
                intent.putExtra(ArtoneMicService.KEY_COMMAND, ArtoneMicService.COMMAND_ON_OFF);
                intent.putExtra(ArtoneMicService.KEY_MIC, mMicSwitcherView.getState());
                intent.putExtra(ArtoneMicService.KEY_GAIN, mGainSeek.getProgress() * 1.0f / mGainSeek.getMax());
                startService(intent);

            }
        });

        // Отключаем элементы GUI
        setGUIEnable(false);
        //****************** Блок BroadcastReceiver ******************//
        // BroadcastReceiver для получения ответов от Сервиса
        mBroadcastReceiverService = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sCommand = intent.getStringExtra(ArtoneMicService.KEY_COMMAND);
                String sAnswer = intent.getStringExtra(ArtoneMicService.KEY_ANSWER);

                // When the answer to the activity-in request carries ANSWER_ERROR, the switch and
                // gain are set from the reply's extras and the controls are unlocked.
                if (sCommand.equals(ArtoneMicService.COMMAND_ACTIVITY_IN) && sAnswer.equals(ArtoneMicService.ANSWER_ERROR)) {
                    mMicSwitcherView.setState(intent.getIntExtra(ArtoneMicService.KEY_MIC, MicSwitcherView.STATE_TELEPHONE));
                    mGainSeek.setProgress((int) (intent.getFloatExtra(ArtoneMicService.KEY_GAIN, -1.0f) * mGainSeek.getMax()));
                    setGUIEnable(true);

                    // This runs after setGUIEnable(true), which enabled the switch, so the reply's
                    // mic-enable flag decides in the end whether the switch accepts touches.
                    boolean bIsOn = intent.getBooleanExtra(ArtoneMicService.KEY_MIC_ENABLE, false);
                    mMicSwitcherView.setEnabled(bIsOn);
                } else if (sCommand.equals(ArtoneMicService.COMMAND_ON_OFF)) {
                    // An OK answer to on/off unlocks the controls; an error answer locks them
                    // again.
                    if (sAnswer.equals(ArtoneMicService.ANSWER_OK)) {
                        setGUIEnable(true);

                        boolean bIsOn = intent.getBooleanExtra(ArtoneMicService.KEY_MIC_ENABLE, false);
                        if (!bIsOn) {
                            // покажем Телефон
                            mMicSwitcherView.setState(MicSwitcherView.STATE_TELEPHONE);
                        }
                        // Same ordering as above: this overrides the switch enable done by
                        // setGUIEnable.
                        mMicSwitcherView.setEnabled(bIsOn);

                    } else if (sAnswer.equals(ArtoneMicService.ANSWER_ERROR)) {
                        setGUIEnable(false);
                    }
                }
            }
        };


        // BroadcastReceiver для получения ответов системы о изменение громкости
        mBroadcastReceiverVolume = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string is compared literally; only music-stream changes update the
                // seek bar, and a missing stream-type extra defaults to STREAM_SYSTEM, which no
                // case of the switch handles.
                if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                    int typeStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_SYSTEM);
                    switch (typeStream) {
                        case AudioManager.STREAM_MUSIC:
                            int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                            // Volume 15 of max 15 gives progress 100; this setProgress is not from
                            // the user, so it does not echo back into setStreamVolume.
                            mDinamicSeek.setProgress(Math.round(100f * volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                            break;
                    }
                }
            }
        };
    }

    /**
     * Locks or unlocks the whole screen: when disabled, the block layout is made visible and the
     * on/off text, icon and volume controls are dimmed to half alpha; when enabled, the block is
     * removed with GONE and everything is fully opaque.
     */
    private void setGUIEnable(boolean isEnable) {
        //****************** Enable ******************//
        mLinearLayoutBlock.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        mImageViewOnOff.setImageResource(isEnable ? R.drawable.icon_16_active_red : R.drawable.icon_16);
        mTextViewOnOff.setText(isEnable ? getString(R.string.on) : getString(R.string.off));
        mTextViewOnOff.setAlpha(isEnable ? 1.0f : 0.5f);
        mDinamicSeek.setEnabled(isEnable);
        mDinamicSeek.setAlpha(isEnable ? 1.0f : 0.5f);
        mImageViewVolume.setAlpha(isEnable ? 1.0f : 0.5f);

        // Callers that must tie the switch to the service's mic-enable flag override this
        // afterwards.
        mMicSwitcherView.setEnabled(isEnable);
    }


    @Override
    protected void onResume() {
        super.onResume();

        //****************** Блок BroadcastReceiver ******************//
        // Регистрируем BroadcastReceiver Service
        IntentFilter iFilterService = new IntentFilter(ArtoneMicService.BROADCAST_ARTONE_MIC_SERVICE);
        // Registered here and unregistered in onPause, so answers and volume changes are handled
        // only while the activity is in the foreground.
        registerReceiver(mBroadcastReceiverService, iFilterService);

        // BroadcastReceiver диспетчера звука
        IntentFilter iFilterVolume = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mBroadcastReceiverVolume, iFilterVolume);

        //****************** Блок Инициализация Service ******************//
        // запрашиваем разрешение
        boolean isPermission = PermissionHelper.rpAudioRecord(this);
        // The service is told the activity is in front only when record-audio permission is
        // already held; otherwise onRequestPermissionsResult sends the same command when a
        // granting result arrives.
        if (isPermission) {
            Intent intent = new Intent(this, ArtoneMicService.class);
            intent.putExtra(ArtoneMicService.KEY_COMMAND, ArtoneMicService.COMMAND_ACTIVITY_IN);
            startService(intent);
        }

        // setState places the thumb using getHeight() and getWidth(), which are 0 before the
        // switch has been laid out; running it 100 ms later lets it use the measured size.
        mMicSwitcherView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMicSwitcherView.setState(prefs.getInt(SP_KEY_MIC, MicSwitcherView.STATE_TELEPHONE));
            }
        }, 100);
        // Gain needs no delay; on the first run, with nothing saved, it starts at 50.
        mGainSeek.setProgress(prefs.getInt(SP_KEY_GAIN, 50));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tells the service the activity is leaving the foreground before the receivers are
        // removed, mirroring the activity-in command from onResume.
        Intent intent = new Intent(this, ArtoneMicService.class);
        intent.putExtra(ArtoneMicService.KEY_COMMAND, ArtoneMicService.COMMAND_ACTIVITY_OUT);
        startService(intent);

        //****************** Блок BroadcastReceiver ******************//
        // Удаляем BroadcastReceiver Service
        unregisterReceiver(mBroadcastReceiverService);
        // Удаляем BroadcastReceiver AudioManager
        unregisterReceiver(mBroadcastReceiverVolume);

        // Сохраним State mic, gain
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Both puts go to the same editor, and each apply commits the edits made so far without
        // blocking.
        prefsEditor.putInt(SP_KEY_MIC, mMicSwitcherView.getState()).apply();
        prefsEditor.putInt(SP_KEY_GAIN, mGainSeek.getProgress()).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the audio record request is handled; other results fall through.
        switch (requestCode) {
            case PermissionHelper.REQUEST_CODE_AUDIO_RECORD:
                // Если разрешение получено - запускаем сервис, иначе открываем настройки разрешений
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same start command as in onResume, sent here because onResume skipped it
                    // while the permission was missing.
                    Intent intent = new Intent(this, ArtoneMicService.class);
                    intent.putExtra(ArtoneMicService.KEY_COMMAND, ArtoneMicService.COMMAND_ACTIVITY_IN);
                    startService(intent);
                } else {
                    PermissionHelper.showActivityPermissionSettings(this);
                }
                break;
        }
    }


}
