/*
 * Runs MainActivity under Robolectric and checks the screen's side of its exchange with
 * ArtoneMicService. It covers the microphone permission flow, the commands sent when the knob, the
 * mic switch and the volume bar are used, and the look after each kind of service answer.
 * lastCommand reads outgoing commands from the application shadow's started-service queue and
 * drains it, so each check sees only what was sent since the one before. Service answers are faked
 * by broadcasting what the service would send and then idling the main looper. Most tests go
 * through start, which grants RECORD_AUDIO first, so the activity goes straight to ACTIVITY_IN.
 */
package com.evnovio.artone.artonemic.gui.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnovio.artone.artonemic.R;
import com.evnovio.artone.artonemic.application.MyApplication;
import com.evnovio.artone.artonemic.gui.custom_views.CircularSeekBar;
import com.evnovio.artone.artonemic.gui.custom_views.MicSwitcherView;
import com.evnovio.artone.artonemic.services.ArtoneMicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The test's one application object; its shadow records granted permissions and started
     * services and activities, and it delivers broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheControlsDisabledUntilTheServiceAnswers() {
        // The runner creates the application before the test, so its singleton is already set.
        assertNotNull(MyApplication.getInstance());
        // A device without Bluetooth has no default adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Runs the application's start once more, now that no Bluetooth adapter exists.
        app.onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.micSwitcherView));
        assertNotNull(activity.findViewById(R.id.gainSeekBar));
        // No service answer has arrived yet, so the screen must show its disabled state.
        assertDisabled(activity);
    }

    @Test
    public void microphonePermissionIsRequestedThenGrantedOrSentToSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1001 is PermissionHelper.REQUEST_CODE_AUDIO_RECORD; the request is made during setup
        // because the permission is not granted.
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Nothing goes to the service while the permission answer is pending.
        assertNull(shadowOf(app).getNextStartedService());

        // A denial sends the user to the app's settings page, whose data URI is the package scheme
        // followed by the package name.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evnovio.artone.artonemic", settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        // Replaying the same request with a grant is what lets the activity announce itself to the
        // service.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ArtoneMicService.COMMAND_ACTIVITY_IN, lastCommand().getStringExtra(ArtoneMicService.KEY_COMMAND));
    }

    @Test
    public void draggingTheKnobAndLiftingSendsTheGain() {
        CircularSeekBar knob = (CircularSeekBar) start().get().findViewById(R.id.gainSeekBar);
        int w = knob.getWidth(), h = knob.getHeight();

        // From the right side (a quarter) round to the left side (three quarters).
        touch(knob, MotionEvent.ACTION_DOWN, w - 1, h / 2);
        // x = 1 at mid-height gives -90 from atan2, shifted to 270, and 270/360 of 100 is 75. With
        // an odd height, h/2 sits half a pixel above centre, which still rounds to 75.
        touch(knob, MotionEvent.ACTION_MOVE, 1, h / 2);
        assertEquals(75, knob.getProgress());
        // The gain goes out on the lift, not during the drag; the knob's 75 of 100 is sent as
        // 0.75.
        touch(knob, MotionEvent.ACTION_UP, 1, h / 2);

        Intent command = lastCommand();
        assertEquals(ArtoneMicService.COMMAND_SET_GAIN, command.getStringExtra(ArtoneMicService.KEY_COMMAND));
        assertEquals(0.75f, command.getFloatExtra(ArtoneMicService.KEY_GAIN, -1), 1e-6);
    }

    @Test
    public void micSwitchSnapsAndSendsTheMicOnlyWhileEnabled() {
        MainActivity activity = start().get();
        MicSwitcherView micSwitch = (MicSwitcherView) activity.findViewById(R.id.micSwitcherView);
        // Ten pixels in from each end, so the drags cross the whole switch.
        int bottom = micSwitch.getHeight() - 10;

        // Before any answer the switch is disabled: the downward drag leaves it at STATE_TELEPHONE
        // and sends nothing.
        drag(micSwitch, 10, bottom);
        assertEquals(MicSwitcherView.STATE_TELEPHONE, micSwitch.getState());
        assertNull(lastCommand());

        // An OK answer with the mic enabled unlocks the switch, so the same drag now reaches
        // STATE_HEADSET and sends mic 1.
        answer(ArtoneMicService.COMMAND_ON_OFF, ArtoneMicService.ANSWER_OK, true, -1, 0);
        drag(micSwitch, 10, bottom);
        assertEquals(MicSwitcherView.STATE_HEADSET, micSwitch.getState());
        Intent command = lastCommand();
        assertEquals(ArtoneMicService.COMMAND_SET_MIC, command.getStringExtra(ArtoneMicService.KEY_COMMAND));
        assertEquals(1, command.getIntExtra(ArtoneMicService.KEY_MIC, -1));

        // Moves the main looper's clock on by 500 ms, so work posted after the first drag has run
        // before the second drag starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        drag(micSwitch, bottom, 30);
        assertEquals(MicSwitcherView.STATE_TELEPHONE, micSwitch.getState());
        // Dragging back up returns to the phone, which is sent as mic 2.
        assertEquals(2, lastCommand().getIntExtra(ArtoneMicService.KEY_MIC, -1));

        // init again re-places the thumb and adds no second copy of the layout.
        int children = micSwitch.getChildCount();
        micSwitch.init();
        assertEquals(children, micSwitch.getChildCount());
    }

    @Test
    public void volumeBarSetsAndFollowsTheMusicStream() {
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SeekBar bar = (SeekBar) start().get().findViewById(R.id.dinamicSeekBar);
        assertEquals(15, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The bar shows the stream as a share of 100: 7/15 is 46.67, shown as 47.
        assertEquals(47, bar.getProgress());

        // Calls the bar's listener as a user change would; 50 of 100 is 7.5 of the 15 steps, set
        // as 8.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A change on another stream leaves the bar alone, while a music change to 3 gives 3/15 of
        // 100, exactly 20.
        volumeChanged(AudioManager.STREAM_RING, 15);
        assertEquals(47, bar.getProgress());
        volumeChanged(AudioManager.STREAM_MUSIC, 3);
        assertEquals(20, bar.getProgress());
    }

    @Test
    public void serviceAnswersEnableOrDisableTheScreen() {
        MainActivity activity = start().get();
        MicSwitcherView micSwitch = (MicSwitcherView) activity.findViewById(R.id.micSwitcherView);
        // The switch's inner block view: alpha 0 while the switch can be used, 0.5 while it
        // cannot.
        View switchBlock = micSwitch.findViewById(R.id.block);

        // An OK ON_OFF answer with the mic enabled gives the running look: overlay gone, red icon,
        // on, volume bar enabled, switch usable.
        answer(ArtoneMicService.COMMAND_ON_OFF, ArtoneMicService.ANSWER_OK, true, -1, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.block_relativeLayout_mic).getVisibility());
        assertEquals(R.drawable.icon_16_active_red, shadowOf(((ImageView) activity.findViewById(R.id.iv_on_off))
                .getDrawable()).getCreatedFromResId());
        assertEquals("on", ((TextView) activity.findViewById(R.id.tv_on_off)).getText().toString());
        assertTrue(activity.findViewById(R.id.dinamicSeekBar).isEnabled());
        assertEquals(0f, switchBlock.getAlpha(), 0);

        // An error answer to ON_OFF returns the whole screen to disabled, even with micEnable
        // true.
        answer(ArtoneMicService.COMMAND_ON_OFF, ArtoneMicService.ANSWER_ERROR, true, -1, 0);
        assertDisabled(activity);

        // Coming back to a running service: its mic, gain and mic enable are shown.
        answer(ArtoneMicService.COMMAND_ACTIVITY_IN, ArtoneMicService.ANSWER_ERROR, true,
                MicSwitcherView.STATE_HEADSET, 0.3f);
        assertEquals(MicSwitcherView.STATE_HEADSET, micSwitch.getState());
        // A gain of 0.3 shows as 30 on the 0..100 knob, and an ACTIVITY_IN answer enables the
        // screen even though its answer is ANSWER_ERROR.
        assertEquals(30, ((CircularSeekBar) activity.findViewById(R.id.gainSeekBar)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.block_relativeLayout_mic).getVisibility());
        assertEquals(0f, switchBlock.getAlpha(), 0);

        // Headphones: no microphone, so the phone is shown and the switch stays disabled.
        answer(ArtoneMicService.COMMAND_ON_OFF, ArtoneMicService.ANSWER_OK, false, -1, 0);
        assertEquals(MicSwitcherView.STATE_TELEPHONE, micSwitch.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.block_relativeLayout_mic).getVisibility());
        assertEquals(0.5f, switchBlock.getAlpha(), 0);
    }

    @Test
    public void pauseSavesTheSwitchAndKnobAndResumeRestoresThem() {
        ActivityController<MainActivity> first = start();
        CircularSeekBar knob = (CircularSeekBar) first.get().findViewById(R.id.gainSeekBar);
        // On a first start the knob shows 50.
        assertEquals(50, knob.getProgress());
        knob.setProgress(80);
        ((MicSwitcherView) first.get().findViewById(R.id.micSwitcherView)).setState(MicSwitcherView.STATE_HEADSET);
        // Tearing the activity down tells the service it left; the knob and switch values must
        // outlive this instance.
        first.pause().stop().destroy();
        assertEquals(ArtoneMicService.COMMAND_ACTIVITY_OUT, lastCommand().getStringExtra(ArtoneMicService.KEY_COMMAND));

        MainActivity second = start().get();
        assertEquals(80, ((CircularSeekBar) second.findViewById(R.id.gainSeekBar)).getProgress());
        assertEquals(MicSwitcherView.STATE_HEADSET,
                ((MicSwitcherView) second.findViewById(R.id.micSwitcherView)).getState());
    }

    // With the microphone granted, and past the delayed restore of the switch.
    private ActivityController<MainActivity> start() {
        // Granted before setup, so the permission check passes and no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // This also drains the started-service queue, so later lastCommand calls see only commands
        // sent after start.
        assertEquals(ArtoneMicService.COMMAND_ACTIVITY_IN, lastCommand().getStringExtra(ArtoneMicService.KEY_COMMAND));
        return controller;
    }

    // The last intent sent to the service since the previous call, or null.
    private Intent lastCommand() {
        Intent last = null;
        // Every started service must be ArtoneMicService; if ACTIVITY_IN and then SET_MIC were
        // queued, SET_MIC is returned and the queue is left empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(ArtoneMicService.class.getName(), next.getComponent().getClassName());
            last = next;
        }
        return last;
    }

    /**
     * Fakes a service answer carrying every extra the screen reads; idling the main looper runs
     * the activity's receiver before this returns.
     */
    private void answer(String command, String answer, boolean micEnable, int mic, float gain) {
        Intent intent = new Intent(ArtoneMicService.BROADCAST_ARTONE_MIC_SERVICE)
                .putExtra(ArtoneMicService.KEY_COMMAND, command)
                .putExtra(ArtoneMicService.KEY_ANSWER, answer)
                .putExtra(ArtoneMicService.KEY_MIC_ENABLE, micEnable)
                .putExtra(ArtoneMicService.KEY_MIC, mic)
                .putExtra(ArtoneMicService.KEY_GAIN, gain);
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private void volumeChanged(int stream, int volume) {
        // Uses the hidden action and extra names that AudioManager broadcasts on a volume change,
        // so the activity's receiver for them runs.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * One move at the midpoint between press and release, all at x = 5; the 100 ms idle lets
     * anything the release posted finish before the state is read.
     */
    private static void drag(View view, float fromY, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, 5, fromY);
        touch(view, MotionEvent.ACTION_MOVE, 5, (fromY + toY) / 2);
        touch(view, MotionEvent.ACTION_UP, 5, toY);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and x and y are in the view's own
        // coordinates; dispatchTouchEvent goes through the view's normal touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void assertDisabled(MainActivity activity) {
        // The disabled look, checked both before any answer and after an error answer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.block_relativeLayout_mic).getVisibility());
        assertEquals(R.drawable.icon_16, shadowOf(((ImageView) activity.findViewById(R.id.iv_on_off))
                .getDrawable()).getCreatedFromResId());
        assertEquals("off", ((TextView) activity.findViewById(R.id.tv_on_off)).getText().toString());
        assertFalse(activity.findViewById(R.id.dinamicSeekBar).isEnabled());
        assertEquals(0.5f, activity.findViewById(R.id.micSwitcherView).findViewById(R.id.block).getAlpha(), 0);
    }
}
