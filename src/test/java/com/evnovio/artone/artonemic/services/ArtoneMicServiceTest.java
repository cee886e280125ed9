/*
 * Runs ArtoneMicService under Robolectric with a fake microphone that reads a steady 1000 and a
 * shadowed AudioTrack whose writes land in a queue. It then checks the audio that comes out, the
 * audio routing and the answers the service broadcasts. Commands reach the service through
 * startCommand on one ServiceController, and device changes arrive as headset-plug and Bluetooth
 * ACL broadcasts followed by a looper idle. The written queue and the released semaphore are
 * static and are filled from the service's audio thread. setUp empties them, awaitOutput and
 * assertStopped wait on them with time limits, and tearDown stops processing so no run outlives
 * its test.
 */
package com.evnovio.artone.artonemic.services;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.TextView;

import com.evnovio.artone.artonemic.R;
import com.evnovio.artone.artonemic.audio.AudioProcessing;
import com.evnovio.artone.artonemic.gui.activities.MainActivity;
import com.evnovio.artone.artonemic.gui.custom_views.CircularSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config below puts OutputAudioTrack in place of Robolectric's own AudioTrack shadow for every
 * test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArtoneMicServiceTest.OutputAudioTrack.class)
public class ArtoneMicServiceTest {

    /**
     * Robolectric's AudioTrack drops short[] writes: this keeps them, tells of release, and takes
     * a moment to start playing, as a real track does.
     */
    @Implements(AudioTrack.class)
    public static class OutputAudioTrack extends ShadowAudioTrack {
        /**
         * Filled with offer, not put: once 8 buffers are waiting, later ones are dropped, so the
         * audio thread never blocks on the test and the oldest buffers stay until polled or
         * cleared.
         */
        static final BlockingQueue<short[]> written = new ArrayBlockingQueue<>(8);
        /**
         * Starts with no permits; each track release adds one, which assertStopped takes.
         */
        static final Semaphore released = new Semaphore(0);

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                         int format, boolean isBlocking) {
            // Keeps only the written range, as a copy, since the caller's array may be refilled
            // for the next write.
            written.offer(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
            // Reports the whole range as written.
            return sizeInShorts;
        }

        @Implementation
        @Override
        protected void play() {
            pause(50);
            super.play();
        }

        @Implementation
        protected void native_release() {
            // Only signals; the tests wait on this to know a run's track was let go.
            released.release();
        }
    }

    /**
     * The value every fake microphone read returns.
     */
    private static final short SAMPLE = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
    private ServiceController<ArtoneMicService> service;
    /**
     * Raised before each delivery, so every startCommand gets a new id as it would on a device.
     */
    private int startId;

    @Before
    public void setUp() {
        OutputAudioTrack.written.clear();
        OutputAudioTrack.released.drainPermits();
        // The microphone hears a steady 1000, one buffer about every 5 ms as a real one would.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Fills just the requested range and reports all of it read, so every read is
                // full.
                Arrays.fill(data, offset, offset + size, SAMPLE);
                pause(5);
                return size;
            }
        });
        // Created only; no command runs until start delivers one.
        service = Robolectric.buildService(ArtoneMicService.class).create();
    }

    @After
    public void tearDown() {
        // A test that failed while running leaves no thread behind.
        AudioProcessing.getInstance().stopProcessing();
    }

    @Test
    public void onOffFromTheScreenStartsAndStopsProcessingWithAHeadsetPlugged() throws Exception {
        // A wired headset with a microphone: state 1 and microphone 1.
        headsetPlug(1, 1);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CircularSeekBar) activity.findViewById(R.id.gainSeekBar)).setProgress(50);
        TextView onOff = (TextView) activity.findViewById(R.id.tv_on_off);

        // The click only records a started service in the shadow; deliverScreenCommands hands it
        // to this test's service and lets the answer reach the screen.
        activity.findViewById(R.id.rl_on_off).performClick();
        deliverScreenCommands();
        assertEquals("on", onOff.getText().toString());
        // 500 is 1000 at the knob's 50 of 100, a gain of 0.5.
        awaitOutput((short) 500);
        // Past the 16-bit range the output clips: 1000 at a gain of 40 gives 32767.
        start(intent(ArtoneMicService.COMMAND_SET_GAIN).putExtra(ArtoneMicService.KEY_GAIN, 40f));
        awaitOutput(Short.MAX_VALUE);
        // The foreground notification uses the app's title and description strings.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_description),
                notification.extras.getString(Notification.EXTRA_TEXT));

        // A second click toggles processing off, which must release the track and leave the
        // foreground.
        activity.findViewById(R.id.rl_on_off).performClick();
        deliverScreenCommands();
        assertEquals("off", onOff.getText().toString());
        assertStopped();
    }

    @Test
    public void onOffStartsNothingWithoutADeviceAndUsesAConnectedBluetoothHeadset() throws Exception {
        // With neither a wired nor a Bluetooth headset, ON_OFF sends no answer, posts no
        // notification and writes nothing for 200 ms.
        onOff(1, 0.5f);
        assertNull(lastAnswer());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNull(OutputAudioTrack.written.poll(200, TimeUnit.MILLISECONDS));

        // A headset connected before the app started, with no ACL broadcast since.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Runs the application's start again, now that the headset proxy lists a connected device.
        app.onCreate();

        onOff(1, 0.5f);
        assertAnswer(ArtoneMicService.ANSWER_OK, true);
        // A Bluetooth route puts the audio mode into communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        awaitOutput((short) 500);
        // ON_OFF is a toggle: the second call stops processing and answers ANSWER_ERROR with the
        // mic disabled.
        onOff(1, 0.5f);
        assertAnswer(ArtoneMicService.ANSWER_ERROR, false);
        assertStopped();
    }

    @Test
    public void setMicRoutesTheWiredHeadsetOrBluetooth() {
        headsetPlug(1, 1);
        // The Bluetooth-style settings are set first, so the wired choice can be seen clearing
        // them.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(true);
        setMic(1);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isBluetoothScoOn());
        // The hidden AudioSystem call has another form on SDK 35: logged, and -1.
        assertTrue(ShadowLog.getLogsForTag("QQQ").stream().anyMatch(
                log -> log.msg.startsWith("setDeviceConnectionState failed: java.lang.NoSuchMethodException")));

        // Once an ACL connection is seen, mic 1 takes the Bluetooth route, and mic 2 goes back to
        // normal mode with SCO off.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        setMic(1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isBluetoothScoOn());
        setMic(2);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void deviceChangesWhileRunningRerouteAndTheLastUnplugStopsTheService() throws Exception {
        headsetPlug(1, 1);
        // Each device change below restarts processing and broadcasts a fresh ON_OFF answer;
        // awaitRestartedOutput checks that the new run still outputs 500.
        onOff(1, 0.5f);
        assertAnswer(ArtoneMicService.ANSWER_OK, true);
        awaitRestartedOutput();

        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertAnswer(ArtoneMicService.ANSWER_OK, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        awaitRestartedOutput();
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertAnswer(ArtoneMicService.ANSWER_OK, true);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        awaitRestartedOutput();

        // Headphones have no microphone: the phone's is forced.
        headsetPlug(1, 0);
        assertAnswer(ArtoneMicService.ANSWER_OK, false);
        awaitRestartedOutput();
        // With headphones that have no mic, ACTIVITY_IN reports mic 2, the phone.
        command(ArtoneMicService.COMMAND_ACTIVITY_IN);
        assertEquals(2, lastAnswer().getIntExtra(ArtoneMicService.KEY_MIC, -1));
        // ACTIVITY_OUT while processing runs leaves the service going, as the next test also
        // checks.
        command(ArtoneMicService.COMMAND_ACTIVITY_OUT);

        // Releases from the earlier restarts are dropped, so assertStopped sees only the one
        // caused by the unplug.
        OutputAudioTrack.released.drainPermits();
        // Unplugging the last device answers ANSWER_ERROR, and the service stops itself.
        headsetPlug(0, 0);
        assertAnswer(ArtoneMicService.ANSWER_ERROR, false);
        assertStopped();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void activityInAnswersOnlyWhileRunningAndActivityOutStopsOnlyAnIdleService() throws Exception {
        // Before anything runs, ACTIVITY_IN gets no answer.
        command(ArtoneMicService.COMMAND_ACTIVITY_IN);
        assertNull(lastAnswer());

        headsetPlug(1, 1);
        onOff(1, 0.4f);
        // Discards the ON_OFF answer, so the next call returns the ACTIVITY_IN one.
        lastAnswer();
        command(ArtoneMicService.COMMAND_ACTIVITY_IN);
        Intent answer = lastAnswer();
        // The ACTIVITY_IN answer echoes the running state: mic 1 and gain 0.4 as given to onOff,
        // with the mic enabled.
        assertEquals(ArtoneMicService.COMMAND_ACTIVITY_IN, answer.getStringExtra(ArtoneMicService.KEY_COMMAND));
        assertEquals(ArtoneMicService.ANSWER_ERROR, answer.getStringExtra(ArtoneMicService.KEY_ANSWER));
        assertEquals(1, answer.getIntExtra(ArtoneMicService.KEY_MIC, -1));
        assertEquals(0.4f, answer.getFloatExtra(ArtoneMicService.KEY_GAIN, -1), 0);
        assertTrue(answer.getBooleanExtra(ArtoneMicService.KEY_MIC_ENABLE, false));

        // While processing runs, ACTIVITY_OUT neither stops the service nor leaves the foreground.
        command(ArtoneMicService.COMMAND_ACTIVITY_OUT);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // Once processing is off, the same ACTIVITY_OUT stops the service.
        onOff(1, 0.4f);
        assertStopped();
        command(ArtoneMicService.COMMAND_ACTIVITY_OUT);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationOpensTheScreen() throws Exception {
        headsetPlug(1, 1);
        onOff(1, 0.5f);
        // Sending the notification's content intent starts MainActivity, which the application
        // shadow records.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Toggled off so the audio thread ends inside the test.
        onOff(1, 0.5f);
        assertStopped();
    }

    // Gives the service what the screen sent, as Android's startService would.
    private void deliverScreenCommands() {
        // Robolectric only records startService calls, so each recorded intent is delivered here
        // in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
        // Runs queued main-thread work, which carries the service's answers to the activity's
        // receiver.
        shadowOf(getMainLooper()).idle();
    }

    private void start(Intent intent) {
        // Flags are 0, and each call takes the next start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent intent(String command) {
        return new Intent(app, ArtoneMicService.class).putExtra(ArtoneMicService.KEY_COMMAND, command);
    }

    private void command(String command) {
        start(intent(command));
    }

    private void onOff(int mic, float gain) {
        start(intent(ArtoneMicService.COMMAND_ON_OFF)
                .putExtra(ArtoneMicService.KEY_MIC, mic).putExtra(ArtoneMicService.KEY_GAIN, gain));
    }

    private void setMic(int mic) {
        start(intent(ArtoneMicService.COMMAND_SET_MIC).putExtra(ArtoneMicService.KEY_MIC, mic));
    }

    /**
     * state and microphone are the plug broadcast's extras: 1 for plugged or with a mic, 0 for
     * not.
     */
    private void headsetPlug(int state, int microphone) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", microphone));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * An ACL broadcast that carries no device extra.
     */
    private void acl(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    // The service's last answer since the previous call, or null.
    private Intent lastAnswer() {
        Intent last = null;
        // Takes the last ArtoneMicService answer among all the broadcasts sent, then clears the
        // record, the test's own broadcasts too, so the next call starts fresh.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if (ArtoneMicService.BROADCAST_ARTONE_MIC_SERVICE.equals(intent.getAction())) {
                last = intent;
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return last;
    }

    private void assertAnswer(String answer, boolean micEnable) {
        Intent last = lastAnswer();
        assertNotNull(last);
        assertEquals(ArtoneMicService.COMMAND_ON_OFF, last.getStringExtra(ArtoneMicService.KEY_COMMAND));
        assertEquals(answer, last.getStringExtra(ArtoneMicService.KEY_ANSWER));
        assertEquals(micEnable, last.getBooleanExtra(ArtoneMicService.KEY_MIC_ENABLE, false));
    }

    // Each restart ends the run before it: what comes out now is the new run's, at the kept gain.
    private static void awaitRestartedOutput() throws InterruptedException {
        // Buffers left from the previous run also hold 500 and would pass at once, so they are
        // thrown away first.
        OutputAudioTrack.written.clear();
        awaitOutput((short) 500);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller after the sleep is cut short.
            Thread.currentThread().interrupt();
        }
    }

    // Each microphone sample comes out twice, left and right, times the gain.
    private static void awaitOutput(short expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            short[] out = OutputAudioTrack.written.poll(100, TimeUnit.MILLISECONDS);
            // Buffers of other values are skipped, such as 500 before a gain change takes effect,
            // until one starting with the expected value arrives or 5 s pass.
            if (out != null && out[0] == expected) {
                // 512 shorts are 256 microphone samples written as left and right pairs.
                assertEquals(512, out.length);
                for (short sample : out) {
                    assertEquals(expected, sample);
                }
                return;
            }
        }
        fail("no output of " + expected);
    }

    private void assertStopped() throws InterruptedException {
        // The track must be released within 2 s, which uses up one permit, and the service must
        // have left the foreground.
        assertTrue(OutputAudioTrack.released.tryAcquire(2, TimeUnit.SECONDS));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
