/*
 * Opens the recordings list (PlayerActivity) from the main screen's list button over three files
 * with known ages and durations. It checks the order, row details, selection with its row buttons,
 * inline play, the long-press action dialog, and delete and rename with the main screen following.
 * It also checks the separate player screen. AsyncTask work runs inline, while broadcasts and list
 * refreshes wait for the main looper to idle. Durations come from two shadows: the metadata
 * retriever for list text and the media player for playback. The middle file is the main screen's
 * last recording, so it starts selected.
 */
package studio.dorvoza.recoder.voice.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import studio.dorvoza.recoder.voice.audio.model.PlaybackArgs;
import studio.dorvoza.recoder.voice.audio.model.Recording;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<PlayerActivity> list;
    /**
     * The files differ by age: a.mp3 is oldest and plays 30 s, b.mp3 plays one hour, and c.mp3 is
     * newest and has no readable duration.
     */
    private File oldest;
    private File middle;
    private File newest;

    /** A 2048-byte recording that plays for the given time (none: its duration can't be read). */
    private File recording(String name, long modified, Integer millis) throws Exception {
        // Written into the app's recording folder, which setUp creates first.
        File file = new File(SoundRecorderPreferenceActivity.getFolderPath(app), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // The modification time decides each file's place in the list.
        file.setLastModified(modified);
        if (millis != null) {
            // The retriever looks a file up by context and file Uri and the player by plain path,
            // so the duration is registered under both.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
        return file;
    }

    @Before
    public void setUp() throws Exception {
        RecordingTest.setUpDevice();
        // AsyncTask background work runs at once on the calling thread; tearDown resets this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new File(SoundRecorderPreferenceActivity.getFolderPath(app)).mkdirs();
        oldest = recording("a.mp3", 1000000000000L, 30000);
        middle = recording("b.mp3", 1600000000000L, 3600000);
        newest = recording("c.mp3", 1700000000000L, null);
        // Set before the main screen starts, so the file becomes the last recording and the list
        // opens with it selected.
        RecorderService.setFilePath(middle.getPath());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_play_list).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // Skips any other activities the main screen started until the list's launch intent comes
        // up.
        while (!open.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
            open = shadowOf(main.get()).getNextStartedActivity();
        }
        list = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        // Runs the posted list updates so that the rows exist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The list is destroyed first and then the main screen, before the shared path and the
        // executor override are reset.
        list.destroy();
        main.destroy();
        RecorderService.clearFilePath(app);
        ShadowPausedAsyncTask.reset();
    }

    private View row(int position) {
        ListView listView = (ListView) list.get().findViewById(R.id.list_files);
        // Rows exist only after measure and layout, here at exactly 480 × 800.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        // getChildAt counts only visible children, so its index equals the adapter position only
        // while the list is scrolled to the top.
        return listView.getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row's name area; true when the press is consumed, so that no click follows it. */
    private boolean longPress(int position) {
        boolean consumed = row(position).findViewById(R.id.my_rl2).performLongClick();
        // Runs queued work before the caller reads the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    @Test
    public void listsNewestFirstWithDateSizeAndDurationPassingOverAnUnreadableFile() {
        // Newest first by modification time: c, b, a.
        assertEquals("c.mp3", text(row(0), R.id.tv_file_name));
        assertEquals("b.mp3", text(row(1), R.id.tv_file_name));
        assertEquals("a.mp3", text(row(2), R.id.tv_file_name));
        // c.mp3 has no duration metadata. Its duration text stays empty, and the rest of the list
        // still loads.
        assertEquals("", text(row(0), R.id.tv_total_time));
        // One hour is shown with two-digit hours, where FileUtil.formatTime would give "1:00:00".
        assertEquals("01:00:00", text(row(1), R.id.tv_total_time));
        assertEquals("00:30", text(row(2), R.id.tv_total_time));
        // The 2048-byte file shows as "3KB".
        assertEquals("3KB", text(row(2), R.id.tv_kb));
        // The date is yyyy-mm-dd, as java.sql.Date prints it, in the JVM's time zone.
        assertEquals(new java.sql.Date(oldest.lastModified()).toString(), text(row(2), R.id.tv_time));
        // The main screen's last recording starts selected, with its buttons.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_row_option).getVisibility());
    }

    @Test
    public void anHourLongRecordingShowsItsHourOnTheMainScreen() {
        main.get().findViewById(R.id.btn_play).performClick();
        // The main screen's end time for b.mp3 (3600000 ms) uses the same two-digit hour.
        assertEquals("01:00:00", ((TextView) main.get().findViewById(R.id.tv_recorder_end_time_play)).getText().toString());
    }

    @Test
    public void aTapSelectsAndInlinePlayRunsAndStops() {
        // A tap selects row 2, and its play button starts inline playback and switches to the stop
        // drawable.
        row(2).performClick();
        row(2).findViewById(R.id.btn_listview_play).performClick();
        assertEquals(R.drawable.play_stop, shadowOf(row(2).findViewById(R.id.btn_listview_play).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.layout_row_option).getVisibility());
        // 2100 ms of looper time makes the elapsed time "00:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:02", text(row(2), R.id.tv_player_start_time_play));

        // A second press stops playback: the play drawable comes back, and the elapsed time stays
        // at 00:02 through two more seconds.
        row(2).findViewById(R.id.btn_listview_play).performClick();
        assertEquals(R.drawable.player_play_state, shadowOf(row(2).findViewById(R.id.btn_listview_play).getBackground()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:02", text(row(2), R.id.tv_player_start_time_play));
        shadowOf(Looper.getMainLooper()).idle();
        // No progress update is left running once playback stops.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aLongPressShowsTheActionDialogAloneAndPlayOpensThePlayer() {
        shadowOf(list.get()).clearNextStartedActivities();
        // The long press is consumed, so no click follows it: only the dialog appears, and no
        // activity starts.
        assertTrue(longPress(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // Item 0 opens FilePlayActivity with a Serializable PlaybackArgs holding the list's
        // recordings and the pressed position. Entry 2 is oldest because the list runs newest
        // first.
        shadowOf(dialog).clickOnItem(0);
        Intent player = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), player.getComponent().getClassName());
        PlaybackArgs args = (PlaybackArgs) player.getBundleExtra("bundle_object").getSerializable("bundle_data");
        assertEquals(2, args.getPosition());
        assertEquals(oldest, args.getRecordings().get(2).getFile());
    }

    @Test
    public void deletingTheMainScreensRecordingFromTheDialogUpdatesTheListAndTheMainScreen() {
        // Row 1 is middle, the main screen's recording; dialog item 1 deletes it after a
        // confirmation.
        longPress(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete and the rescan run; the list shown changes only with its notification.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(middle.exists());
        assertEquals(3, ((ListView) list.get().findViewById(R.id.list_files)).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) list.get().findViewById(R.id.list_files)).getCount());
        // The main screen drops its last recording: the path is cleared and play is disabled.
        assertNull(RecorderService.getFilePath());
        assertFalse(main.get().findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void theRowsEditButtonRenamesAndTheMainScreenFollows() {
        row(1).findViewById(R.id.btn_player_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens with the file name minus ".mp3" filled in.
        assertEquals("b", ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());
        // OK with the unchanged name closes the dialog without the "exists" warning and leaves the
        // file in place.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(middle.exists());

        row(1).findViewById(R.id.btn_player_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("talk");
        // A new name renames the file, and both the service path and the main screen's status line
        // follow it.
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File renamed = new File(middle.getParent(), "talk.mp3");
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), RecorderService.getFilePath());
        assertEquals(renamed.getPath(), ((TextView) main.get().findViewById(R.id.recoder_status)).getText().toString());
        // Only membership is checked, because the row the renamed file lands on is not fixed here.
        assertTrue(Arrays.asList(text(row(0), R.id.tv_file_name), text(row(1), R.id.tv_file_name), text(row(2), R.id.tv_file_name)).contains("talk.mp3"));
    }

    @Test
    public void aTapMovesTheRowButtonsToTheTappedRowAndTheyActOnIt() {
        // The tap moves the option panel from row 1, which was preselected, to row 2.
        row(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.layout_row_option).getVisibility());
        shadowOf(list.get()).clearNextStartedActivities();
        // Send and delete act on the row that holds the panel, which is oldest.
        row(2).findViewById(R.id.btn_player_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(list.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + oldest.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(2).findViewById(R.id.btn_player_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(oldest.exists());
        // Deleting a different file leaves the main screen's recording and path untouched.
        assertTrue(middle.exists());
        assertEquals(middle.getPath(), RecorderService.getFilePath());
    }

    @Test
    public void thePlayerScreenPlaysFromTheChosenRecordingOnPastAnUnreadableOneToTheEnd() throws Exception {
        // A fourth file that plays 5 s; it is made after the list loaded, so only the player's
        // list below holds it.
        File last = recording("d.mp3", 1000000000000L, 5000);
        Intent intent = new Intent(app, FilePlayActivity.class);
        android.os.Bundle bundle = new android.os.Bundle();
        // The entries are newest (no readable duration), oldest (30 s), newest again, and d.mp3 (5
        // s), and playback starts at index 1. Every duration text is empty, so the totals shown
        // come from the files.
        bundle.putSerializable("bundle_data", new PlaybackArgs(Arrays.asList(new Recording(newest, false, "", false),
                new Recording(oldest, false, "", false), new Recording(newest, false, "", false),
                new Recording(last, false, "", false)), 1));
        intent.putExtra("bundle_object", bundle);
        FilePlayActivity player = Robolectric.buildActivity(FilePlayActivity.class, intent).setup().get();
        // Playback starts at index 1, a.mp3, with a total of 30 s.
        assertEquals("a.mp3", ((TextView) player.findViewById(R.id.tv_play_name)).getText().toString());
        assertEquals("00:30", ((TextView) player.findViewById(R.id.tv_play_total)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // After 10.5 s of looper time the elapsed time shows 00:10.
        assertEquals("00:10", ((TextView) player.findViewById(R.id.tv_play_elapsed)).getText().toString());
        // Pauses; the elapsed time stays at 00:10 through 5 s, and the next click resumes.
        player.findViewById(R.id.btn_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:10", ((TextView) player.findViewById(R.id.tv_play_elapsed)).getText().toString());
        player.findViewById(R.id.btn_play_pause).performClick();

        // 21 s more makes 31.5 s played, past a.mp3's 30 s. The next entry, newest, has no
        // readable duration and is passed over for d.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("d.mp3", ((TextView) player.findViewById(R.id.tv_play_name)).getText().toString());
        assertEquals("00:05", ((TextView) player.findViewById(R.id.tv_play_total)).getText().toString());
        // 6 s runs past d.mp3's 5 s, and d.mp3 is the last entry. Playback ends, the elapsed time
        // resets, and the play icon returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("00:00", ((TextView) player.findViewById(R.id.tv_play_elapsed)).getText().toString());
        assertEquals(R.drawable.player_play, shadowOf(((android.widget.ImageButton) player.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId());
    }
}
