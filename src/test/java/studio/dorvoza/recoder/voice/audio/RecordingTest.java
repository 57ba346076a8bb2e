/*
 * Records through MainActivity against a simulated microphone and checks the files that result.
 * MP3 files are checked by walking their frames and Ogg files by their header bytes. The checks
 * cover format, settings, length, pauses, interruption by a call, the timer and remaining-time
 * text, the level meter, refusals when storage is missing, full or unusable, and going home with
 * back. Audio arrives at real-time pace off the main thread, so the tests sleep in real time and
 * then idle the main looper to run the UI updates the recording posted. RecorderService keeps its
 * state in statics, which tearDown resets.
 */
package studio.dorvoza.recoder.voice.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The microphone: a sine, delivered in real time at 16000 samples a second (16000 Hz mono, or
     * 8000 Hz stereo).
     */
    static volatile int amplitude;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Mounts external storage with 100000 blocks in total, free and available, and installs the
     * microphone source. MainScreenTest and RecordingsListTest call this too.
     */
    static void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A single phase serves the whole source and is kept across reads, so the sine carries
            // on from one buffer to the next without a jump.
            long phase;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The phase steps 0.2 radians per sample. An amplitude of 0 gives silence, and
                    // 8000 is about a quarter of the 16-bit range.
                    data[offset + i] = (short) (amplitude * Math.sin(phase++ * 0.2));
                }
                try {
                    // Paces the reads at 16000 samples a second: a 1600-sample read sleeps 100 ms.
                    // Reads of fewer than 16 samples sleep 0 ms because of integer division.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, so the reading thread still sees the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read.
                return size;
            }
        });
    }

    @Before
    public void setUp() {
        // Every test starts from an audible signal, and a test may change it.
        amplitude = 8000;
        setUpDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Ends a recording that a test left running, such as the one in
        // theTimerCountsAndTheRemainingTimeShows, before the activity is destroyed.
        new Recorder(app).stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // These are static, so they are reset here for the next test.
        RecorderService.isPaused = false;
        RecorderService.recordSeconds = 0;
    }

    private void setting(String key, String value) {
        // commit writes synchronously, so the value is in place before the next click reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Records for the given time, then stops; the recorded file. */
    private File record(long millis) throws Exception {
        // The first click starts the recording and the second stops it; the state is checked after
        // each.
        click(R.id.btn_record);
        assertTrue(RecorderService.isRecording());
        // Waits in real time, because the audio thread is paced by the source and not by the
        // looper.
        Thread.sleep(millis);
        // Runs the UI updates posted during recording before the stop.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        return new File(RecorderService.getFilePath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordsAnMp3AsLongAsTheRecordingThenOffersTheRename() throws Exception {
        File file = record(2000);
        // The name holds the start time as year_month_day_hour_minute_second.
        assertTrue(file.getName().matches("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp3"));
        assertEquals(SoundRecorderPreferenceActivity.getFolderPath(app), file.getParent());
        Mp3Frames mp3 = new Mp3Frames(file);
        // With no settings changed, the file is 16000 Hz mono at 128 kbit/s.
        assertEquals(16000, mp3.sampleRate);
        assertEquals(1, mp3.channels);
        assertEquals(128, mp3.bitRate);
        // Two seconds were recorded, and the frames must add up to that within half a second.
        assertEquals(2.0, mp3.seconds, 0.5);
        // After stopping, the rename dialog opens with the file name minus ".mp3" filled in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(file.getName().replace(".mp3", ""),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name)).getText().toString());
        // With EDIT, DEL and SEND shown beside PRO and SET, the title keeps one line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((TextView) activity.findViewById(R.id.tv_player_title)).getLineCount());
    }

    @Test
    public void theTimerCountsAndTheRemainingTimeShows() throws Exception {
        click(R.id.btn_record);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // At least two one-second ticks fit in 2.5 s.
        assertTrue(RecorderService.recordSeconds >= 2);
        // The timer text lags the counter by one, so recordSeconds 2 shows "00:01".
        assertEquals("00:0" + (RecorderService.recordSeconds - 1),
                ((TextView) activity.findViewById(R.id.recoder_timer)).getText().toString());
        // 100000 blocks of 4096 bytes at 128 kbit/s (16 KB/s): 25000 s.
        assertEquals("Remaining: 6:56:40", ((TextView) activity.findViewById(R.id.recoder_remain)).getText().toString());
    }

    /** The colour of the meter's first bar after the signal has run for a second. */
    private int firstBarAfterASecond() throws Exception {
        // Ten rounds of a 100 ms sleep and an idle, so the meter takes in a second of signal and
        // its redraws run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View meter = activity.findViewById(R.id.bar_level_drawable_view);
        Bitmap picture = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(picture));
        // Samples one pixel at 1/40 of the width and half the height, which falls inside the first
        // bar.
        return picture.getPixel(meter.getWidth() / 40, meter.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLevelMeterFollowsTheSignal() throws Exception {
        // Silence comes first and then an audible signal, on the same recording, and the first
        // bar's colour must change between the two.
        amplitude = 0;
        click(R.id.btn_record);
        assertEquals(0xFFDDDDDD, firstBarAfterASecond());
        amplitude = 8000;
        assertEquals(0xFF2E7D32, firstBarAfterASecond());
    }

    @Test
    public void oggSettingRecordsOpusInAnOggFile() throws Exception {
        // This boolean setting switches the encoder; the other tests use the default MP3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ogg_format", true).commit();
        File file = record(1000);
        assertTrue(file.getName().endsWith(".ogg"));
        byte[] data = Files.readAllBytes(file.toPath());
        // Every Ogg page starts with the "OggS" capture pattern, and the first packet of an Ogg
        // Opus stream starts with "OpusHead".
        assertEquals("OggS", new String(data, 0, 4, "US-ASCII"));
        // ISO-8859-1 maps each byte to exactly one char, so the search sees the raw bytes.
        assertTrue(new String(data, "ISO-8859-1").contains("OpusHead"));
        // A second of audio must amount to more than the headers.
        assertTrue(data.length > 2000);
    }

    @Test
    public void theSettingsScreenChangesTheNextFilesFrames() throws Exception {
        click(R.id.img_bar_settings);
        // The settings button starts the preference screen. Robolectric does not start it for
        // real, so it is built here from the captured intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoundRecorderPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        PreferenceActivity screen = Robolectric.buildActivity(SoundRecorderPreferenceActivity.class, settings).setup().get();
        ((ListPreference) screen.findPreference("sample_rate")).setValue("8000");
        ((ListPreference) screen.findPreference("channels")).setValue("2");
        ((ListPreference) screen.findPreference("bit_rate")).setValue("32");
        // ListPreference.setValue stores each value in the default shared preferences, and the
        // next recording reads them: 8000 Hz, stereo, 32 kbit/s.
        Mp3Frames mp3 = new Mp3Frames(record(1000));
        // Mp3Frames reads 8000 Hz as MPEG 2.5 (32000 / 4), so each frame there is 576 / 8 × 32000
        // / 8000 = 288 bytes.
        assertEquals(8000, mp3.sampleRate);
        assertEquals(2, mp3.channels);
        assertEquals(32, mp3.bitRate);
        assertEquals(1.0, mp3.seconds, 0.5);
    }

    @Test
    public void thePauseButtonLeavesThePausedSpanOut() throws Exception {
        click(R.id.btn_record);
        Thread.sleep(1000);
        // While paused, isRecording stays true.
        click(R.id.btn_pause_record);
        assertTrue(RecorderService.isRecording());
        Thread.sleep(1500);
        click(R.id.btn_pause_record);
        Thread.sleep(1000);
        click(R.id.btn_record);
        // 1 s recorded before the pause plus 1 s after it gives about 2 s, not the 3.5 s of wall
        // time.
        assertEquals(2.0, new Mp3Frames(new File(RecorderService.getFilePath())).seconds, 0.5);
    }

    @Test
    public void aRingingCallPausesThroughTheServiceAndTheEndOfTheCallResumes() throws Exception {
        click(R.id.btn_record);
        // The time recorded before the call, starting the service included, and after it.
        long start = System.nanoTime();
        // Starting a recording asks for RecorderService with action_type 3. Robolectric only
        // records that request, so the service is built from the intent, created and given
        // startCommand here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(3, started.getIntExtra("action_type", 0));
        RecorderService service = Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1).get();
        // The shadow call state of this TelephonyManager drives the pause and the resume.
        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

        Thread.sleep(1000);
        // The time counts from before the service was built, so setup time counts as recorded
        // time.
        double recorded = (System.nanoTime() - start) / 1e9;
        // A ringing call pauses the recording through the service; the idle delivers the change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RecorderService.isPaused);
        Thread.sleep(1500);
        // Going back to idle resumes the recording.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RecorderService.isPaused);
        start = System.nanoTime();
        Thread.sleep(1000);
        recorded += (System.nanoTime() - start) / 1e9;
        click(R.id.btn_record);
        // The file's play time must match the two measured spans, without the 1.5 s of ringing.
        assertEquals(recorded, new Mp3Frames(new File(RecorderService.getFilePath())).seconds, 0.5);
    }

    @Test
    public void withoutStorageOrRoomAWarningShowsAndNothingRecords() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // listFiles gives null because the folder does not exist: nothing, not even the folder,
        // was made.
        assertNull(new File(SoundRecorderPreferenceActivity.getFolderPath(app)).listFiles());
        // The refused recording starts no timer.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Half a second passed without a tick.
        assertEquals(0, RecorderService.recordSeconds);
        // Dismissed, so the next alert read is a new one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again, but with 0 free and 0 available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aRecordingThatCannotStartLeavesTheScreenIdle() throws Exception {
        // A plain file where the folder should be: the recording file can't be made.
        File folder = new File(SoundRecorderPreferenceActivity.getFolderPath(app));
        // delete removes the folder only when it is empty or missing; otherwise createNewFile
        // fails and the assert stops the test.
        folder.delete();
        assertTrue(folder.createNewFile());
        click(R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        // The screen returns to idle, with the pause button hidden and play shown.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_pause_record).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
        // Removes the plain file so it no longer sits where the folder goes.
        folder.delete();
    }

    @Test
    public void theRemainingTimeAfterComingBackUsesTheRecordingBitRate() throws Exception {
        setting("bit_rate", "32");
        click(R.id.btn_record);
        // Leaving for the background and coming back while recording computes the remaining time
        // again, now at the recording's 32 kbit/s. The 100000 s is at least an hour, so hours are
        // shown and do not wrap at 24: 27 h 46 m 40 s.
        controller.pause().resume();
        // 100000 blocks of 4096 bytes at 32 kbit/s (4 KB/s): 100000 s.
        assertEquals("Remaining: 27:46:40", ((TextView) activity.findViewById(R.id.recoder_remain)).getText().toString());
    }

    @Test
    public void backWhileRecordingGoesHomeAndKeepsRecordingWithTheNotification() throws Exception {
        click(R.id.btn_record);
        // Builds the service from the start request so that its notification exists.
        RecorderService service = Robolectric.buildService(RecorderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // While recording, back sends the user to the home screen instead of finishing the
        // activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        assertTrue(RecorderService.isRecording());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(62343238));
        Thread.sleep(1000);
        // Recording goes on after going home, so the file has content.
        assertTrue(new File(RecorderService.getFilePath()).length() > 0);
    }
}
