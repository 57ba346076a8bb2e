/*
 * Drives MainActivity under Robolectric on the device set up by RecordingTest.setUpDevice, and
 * checks the controls that act on the last recording: the permission overlay, playback, rename,
 * delete and share. It also checks the store links, the buy-pro prompt counted in shared
 * preferences, and the back key. The last recording is a small file registered through
 * RecorderService.setFilePath before the activity starts. Playback has no real decoder:
 * ShadowMediaPlayer plays the duration registered for the file's path, and time moves only as the
 * test advances the main looper.
 */
package studio.dorvoza.recoder.voice.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The folder comes from the app's preferences, and it is the same folder the activity records
     * into.
     */
    private String folder;

    @Before
    public void setUp() {
        RecordingTest.setUpDevice();
        folder = SoundRecorderPreferenceActivity.getFolderPath(app);
        // Created here so that lastRecording can write into it before any recording has made the
        // folder.
        new File(folder).mkdirs();
    }

    @After
    public void tearDown() {
        // RecorderService keeps the last-recording path in a static, so it would carry into the
        // next test without this. Pending main-looper work runs before the activity is destroyed.
        RecorderService.clearFilePath(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The controller is null when a test never called start.
        if (controller != null) {
            controller.destroy();
        }
    }

    private void start() {
        // setup() takes the activity through create, start and resume. Anything it reads at
        // startup, such as the last recording, must therefore be in place before this call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A recording in the folder, made the last one. */
    private File lastRecording(String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 2048 zero bytes, which are not real audio. Tests that play the file register
            // a duration for its path with ShadowMediaPlayer.
            out.write(new byte[2048]);
        }
        // Makes this file the recording that the main screen's buttons act on.
        RecorderService.setFilePath(file.getPath());
        return file;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void rename(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        // Presses OK with the given name; the dialog itself decides whether to close.
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void withoutPermissionsTheOverlayAsksForThemAndHidesOnceGranted() {
        start();
        View overlay = activity.findViewById(R.id.lock_permiss_layout);
        // No permissions are granted in the shadow application yet. The overlay therefore covers
        // the screen, and the request goes out at once with PermissionUtil.REQUEST_CODE.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(9978, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Takes one started activity off the shadow's queue; its value is not checked.
        shadowOf(activity).getNextStartedActivity();

        // Tapping the overlay sends the same request again.
        overlay.performClick();
        assertEquals(9978, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The result arrays are empty. The only thing that changed since the first request is the
        // four grants made just above.
        activity.onRequestPermissionsResult(9978, new String[0], new int[0]);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void playsTheLastRecordingWithSeekBarAndTimesThenStopsAtTheEnd() throws Exception {
        File file = lastRecording("memo.mp3");
        // MediaInfo(3000, 0) describes a 3000 ms file that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps every player shadow that is created, so the player used for playback can still be
        // checked after it is released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        click(R.id.btn_play);
        // The 3000 ms length is shown in whole seconds: 3 becomes "00:03".
        assertEquals("00:03", text(R.id.tv_recorder_end_time_play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_recorder_player).getVisibility());
        // The record button is locked while a file plays.
        assertFalse(activity.findViewById(R.id.btn_record).isEnabled());

        // 1100 ms of looper time holds one full second of progress, which shows as "00:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(R.id.tv_recorder_start_time_play));
        // Another 3 s runs past the 3000 ms end. Completion then re-enables recording, hides the
        // progress bar and releases the player (END).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_recorder_player).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Starts and at once stops again; stopping by hand must also re-enable recording.
        click(R.id.btn_play);
        click(R.id.btn_play);
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
        // No progress update is left running once playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ShadowLooper reports Duration.ZERO when nothing is queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void renamesTheLastRecordingIgnoringAnEmptyNameAndWarningOfAnExistingOne() throws Exception {
        // The name has a dot inside it. The edit field must show "v1.2", so only the last
        // extension is cut off.
        File file = lastRecording("v1.2.mp3");
        // Occupies the name that the second rename attempt asks for.
        new File(folder, "taken.mp3").createNewFile();
        start();
        click(R.id.img_bar_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("v1.2", ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());

        // An empty name is ignored, and the dialog stays open.
        rename(dialog, "");
        assertTrue(dialog.isShowing());
        // An existing name keeps the dialog open and raises a warning alert on top of it, and the
        // file stays where it was.
        rename(dialog, "taken");
        assertTrue(dialog.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(file.exists());

        // A free name closes the dialog and moves the file to folder + "/x.mp3". The service path
        // follows, and the status line shows the new path.
        rename(dialog, "x");
        assertFalse(dialog.isShowing());
        assertFalse(file.exists());
        assertEquals(folder + "/x.mp3", RecorderService.getFilePath());
        assertTrue(new File(folder, "x.mp3").exists());
        assertEquals(folder + "/x.mp3", text(R.id.recoder_status));
    }

    @Test
    public void deletesTheLastRecordingOnceConfirmed() throws Exception {
        File file = lastRecording("memo.mp3");
        start();
        click(R.id.img_bar_del);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling leaves the file in place.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());

        click(R.id.img_bar_del);
        // Confirming deletes the file; with no last recording left, play is disabled.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void sharesTheLastRecording() throws Exception {
        File file = lastRecording("memo.mp3");
        start();
        // Clears the activities started during setup, so the next one read is the share chooser.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.img_bar_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/mpeg", send.getType());
    }

    @Test
    public void theStoreButtonOpensTheStorePageAndTheBannerStaysHidden() {
        start();
        // The ad banner is never made visible.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.img_bar_xface);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store button opens the store page for the app's own package id.
        assertEquals("market://details?id=studio.dorvoza.recoder.voice.audio", store.getDataString());
    }

    private void press(AlertDialog dialog, int button) {
        // The click only triggers the dialog's handlers; the idle runs any work they post before
        // the caller checks the results.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences proPreferences() {
        // Preferences file holding the launch count and the flag that says whether the prompt may
        // show again.
        return app.getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
    }

    @Test
    public void theBuyProPromptShowsOnTheFourthLaunchAndYesOpensTheProStore() {
        // With a stored count of 3, the first start shows no prompt and the second start does.
        proPreferences().edit().putInt("PREF_PRO_COUNT_VALUE", 3).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The activity is destroyed and started again with the stored count kept, which counts as
        // another launch.
        controller.destroy();

        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        shadowOf(activity).clearNextStartedActivities();
        // Yes opens the pro app's store page and switches the prompt off.
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=studio.dorvoza.recoder.voice.audiopro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(proPreferences().getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true));
    }

    @Test
    public void noStopsTheBuyProPromptAndLaterKeepsIt() {
        // The prompt shows at stored counts of 9 and 14. Later (the neutral button) keeps the flag
        // true, so the prompt may come back.
        proPreferences().edit().putInt("PREF_PRO_COUNT_VALUE", 9).commit();
        start();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(proPreferences().getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", false));
        controller.destroy();

        proPreferences().edit().putInt("PREF_PRO_COUNT_VALUE", 14).commit();
        start();
        // No (the negative button) sets the flag to false.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(proPreferences().getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true));
        controller.destroy();

        // Forgets the earlier dialogs, so a null result below means no prompt was made at count
        // 19, rather than no dialog being remembered.
        ShadowAlertDialog.reset();
        proPreferences().edit().putInt("PREF_PRO_COUNT_VALUE", 19).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backWhenIdleCancelsTheNotificationAndFinishes() {
        start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(62343238, new Notification());
        // With nothing recording, back finishes the activity and cancels the notification with the
        // id that RecordingTest finds on RecorderService's notification.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification(62343238));
    }
}
