/*
 * Runs the recorder screen: it starts and stops recordings through Recorder and keeps the shared
 * state in RecorderService's static fields, which the pause button, the call-state broadcast and
 * the timer all read and write. A recording goes record button, then beginRecording,
 * startRecording and startTimer; stopping goes stopRecording, the rename dialog and
 * updateUiForState. After a recording, the last file can be played with a MediaPlayer whose
 * position a one-second Handler chain copies to a seek bar. Every view change for a state goes
 * through the updateUiForState switch. Three local broadcast receivers are registered in onCreate
 * and removed in onDestroy.
 */
package studio.dorvoza.recoder.voice.audio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.StorageHelper;
import com.banana.lib.AppSelfLib;
import com.banana.lib.CoreService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.speech.levelmeter.AudioBufferListener;
import com.google.speech.levelmeter.BarLevelDrawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import studio.dorvoza.recoder.voice.audio.util.ActionCode;
import studio.dorvoza.recoder.voice.audio.util.PermissionUtil;
import studio.dorvoza.recoder.voice.audio.util.FileUtil;

/**
 * As an AudioBufferListener it is handed blocks of 16-bit samples in onAudioBuffer, which drive
 * the bar level meter; everything else here is lifecycle, button and dialog handling around
 * RecorderService's shared state.
 */
public class MainActivity extends Activity implements AudioBufferListener {

    /**
     * Static, so every instance shares one timer: startTimer cancels and replaces it, and
     * showPausedState and stopRecording cancel it. A fresh instance created while a recording runs
     * takes over the counter this way.
     */
    private static Timer recordTimer;
    /******************** Member variables *****************/
    static boolean recordTabActive;
    /**
     * True after a stop through the record button or the state broadcast, false once the record
     * button starts a new recording. It keeps recordingStateReceiver from stopping a second time
     * and makes the level meter show 0.
     */
    static boolean recordingStopped;
    /**
     * The task scheduled on recordTimer; startTimer cancels the old task along with the old timer
     * before building a new pair.
     */
    private static TimerTask timerTask;
    /*** Context ****/
    private Context appContext;
    /*** LinearLayout: counter, level */
    private LinearLayout statusLayout;
    private ImageButton tabRecordButton;
    private TextView tabRecordText;
    /*** Record button ***/
    private ImageButton recordButton;
    /*** Pause button ***/
    private ImageButton pauseButton;
    /*** Play/List Record button ***/
    private ImageButton playListButton;
    /*** Play button after record ***/
    private ImageButton playButton;
    /**
     * Cast from a layout view; setLevel takes the scaled dB value computed in onAudioBuffer, or 0
     * when stopped or paused.
     */
    private BarLevelDrawable levelDrawable;
    /**
     * Volatile because onAudioBuffer sets it and the Runnable posted to levelDrawable clears it.
     * While it is true, arriving buffers are dropped, so at most one meter update is pending.
     */
    private volatile boolean levelUpdating;
    /**
     * Exponential moving average of buffer RMS. It starts at 0, so the meter rises over several
     * buffers after start.
     */
    private double smoothedAmplitude;
    /**
     * Weight kept from the previous average. Starting at 0 with an RMS of 1000, the average
     * becomes 0.9 * 0 + 0.1 * 1000 = 100, then 190, then 271.
     */
    private double smoothingFactor = 0.90;
    /**
     * Added to the dB value before dividing by 60 in onAudioBuffer, so a level of 50 dB is drawn
     * as (10 + 50) / 60 = 1.0.
     */
    private double levelOffset = 10;
    /**
     * About 0.0791 (2500 / 10^4.5). It scales the raw RMS before the log in onAudioBuffer(), so an
     * RMS near 10^4.5 maps to 2500.
     */
    private double levelScale = 2500d / Math.pow(10, 4.5);
    /*** Timer text *****/
    private TextView timerText;
    /*** status of record **/
    private TextView statusText;
    private ImageView saveStatusImage;
    /*** show state is record or play Mic **/
    private ImageView recordStateImage;
    /**
     * Shows the recording time left on storage, written by updateRemainingTime as remainLabel plus
     * a time or a size.
     */
    private TextView remainText;
    /*** current folder path. **/
    private String folderPath = "";
    /*** recorded file path. last saved path **/
    private String lastFilePath;
    /**
     * Its max is set to the file duration in milliseconds by startPlayback, so its progress is a
     * position in milliseconds that seekPlayer can pass on unchanged.
     */
    private SeekBar playerSeekBar;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Last playback position in milliseconds, written by updateProgress.
     */
    private int currentPosition = 0;
    /**
     * Duration of the played file in milliseconds, shown by showEndTime.
     */
    private int duration = 0;
    /**
     * Label prefix from resources put in front of every remaining-time text.
     */
    private String remainLabel = "";
    /**
     * Format string from resources used for times of an hour or more; it receives hours, minutes
     * and seconds.
     */
    private String remainFormat = "";
    /**
     * Null whenever no playback is prepared; every path that releases it also sets it to null, and
     * the other methods use that null as "not playing".
     */
    private MediaPlayer mediaPlayer;
    private ImageButton settingsButton;
    private ImageView renameButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    /**
     * Opens the store page through AppSelfLib, after an interstitial when one is loaded.
     */
    private ImageView xfaceButton;
    private TextView titleText;
    /**
     * Estimates free space for the recording; startRecording resets it and sets the bit rate so
     * updateRemainingTime reflects the new file.
     */
    private StorageHelper storageHelper;
    /*** store recorder instance. */
    private Recorder recorder;
    /**
     * Pauses a running recording on any call state other than idle and resumes a paused one on
     * idle, setting the same RecorderService fields as the pause button does.
     */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                // A missing extra gives -1, which is not CALL_STATE_IDLE, so it is handled like a
                // call and pauses a running recording.
                final int callState = intent.getIntExtra("call_state", -1);
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (RecorderService.isPaused) {
                        RecorderService.isPaused = false;
                        RecorderService.recordState = RecorderService.STATE_RECORDING;
                        // Restarts the counter timer, which continues from
                        // RecorderService.recordSeconds because pausing only cancelled it.
                        showRecordingNotification();
                        // Stops the blinking started by showPausedState.
                        pauseButton.clearAnimation();
                    }
                } else {
                    if (RecorderService.isRecording()) {
                        RecorderService.isPaused = true;
                        RecorderService.recordState = RecorderService.STATE_PAUSED;
                        showPausedState();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles two kinds of state broadcast: one with an is_recording flag and one with an
     * error_code.
     */
    private BroadcastReceiver recordingStateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                if (intent.hasExtra("is_recording")) {
                    boolean isRecording = intent.getBooleanExtra("is_recording", false);
                    // The recorder receives 1 for recording and 0 for not recording.
                    recorder.setRecordingState(isRecording ? 1 : 0);
                    // When the record button already stopped the recording it set
                    // recordingStopped, so the broadcast that follows does not run stopRecording
                    // and the rename dialog a second time.
                    if (!isRecording && !recordingStopped) {
                        recordingStopped = true;
                        stopRecording();
                        recordStateImage.setImageResource(R.drawable.mic_recording_stop);
                        updateUiForState(ActionCode.CODE_RECORDING_STOP);
                    }
                } else if (intent.hasExtra("error_code")) {
                    // A missing extra gives 0, which is passed to recorder.setError as it is.
                    final int errorCode = intent.getIntExtra("error_code", 0);
                    recorder.setError(errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Timestamp name built in beginRecording and handed to startRecording.
     */
    private String newFileName;
    /**
     * Bit rate from preferences, read in startRecording and again in onResume; updateRemainingTime
     * turns it into kilobytes per second.
     */
    private int bitRate;
    /**
     * A non-empty path becomes RecorderService's file path and is shown in the status text; an
     * empty or missing path clears it and resets the screen as after a delete. A broadcast without
     * extras throws inside the try and is only logged.
     */
    private BroadcastReceiver filePathReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                final Bundle extras = intent.getExtras();
                final String fileName = extras.getString(ActionCode.EXTRA_FILE_PATH);

                if ((fileName != null) && (fileName.length() > 0)) {
                    RecorderService.setFilePath(fileName);
                    updateUiForState(ActionCode.CODE_FILE_PATH_CHANGED);
                } else {
                    updateUiForState(ActionCode.CODE_MENU_DELETE_FILE);
                    RecorderService.clearFilePath(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private AdView adView;
    /**
     * Kept in a field so its own button handlers can dismiss it.
     */
    private AlertDialog deleteDialog;
    /**
     * Toggled by startPlayback, stopPlayback, the completion listener and updateProgress; the play
     * button reads it to choose start or stop.
     */
    boolean playing = false;
    /**
     * Created while the activity is constructed on the main thread, so progressUpdater runs on the
     * UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Each run calls updateProgress, which reposts this same Runnable one second later while
     * playback continues.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    boolean enabled = true;
    /**
     * -1 means no size limit: startRecording passes it to the recorder and only calls
     * setFileSizeLimit when it differs.
     */
    private long maxFileSize = -1L;
    /**
     * 0 means nothing to do after the interstitial closes; it is set to actionRateApp or
     * actionSettings before the ad shows and read in onAdClosed.
     */
    private int pendingAdAction = 0;
    private int actionRateApp = 1;
    private int actionSettings = 2;
    private InterstitialAd interstitialAd;
    /**
     * @param title   Title
     * @param message Message
     * @return AlertDialog
     * @usage Message Dialog
     */
    private AlertDialog showMessageDialog(String title, String message) {
        AlertDialog msgDialog = new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        msgDialog.show();
        return msgDialog;
    }

    /**
     * @param title Title
     * @param msg   Message
     * @param fnPath Path to file delete
     * @return AlertDialog
     * @usage Delete Dialog
     */
    private AlertDialog showDeleteDialog(String title, String msg, final String fnPath) {
        // Without a file path or a folder path no dialog is built and null is returned.
        if (fnPath == null || folderPath == null) {
            return null;
        }
        // Removes the folder prefix so the message ends with "/name.ext". replaceFirst treats
        // folderPath as a regular expression.
        final String fileNamePart = fnPath.replaceFirst(folderPath, "");
        deleteDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg + " " + fileNamePart)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(fnPath);
                        // The screen is reset only when the file was really deleted; the dialog
                        // closes either way.
                        if (file.delete()) {
                            updateUiForState(ActionCode.CODE_MENU_DELETE_FILE);
                        }
                        deleteDialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDialog.dismiss();
                    }
                }).create();

        deleteDialog.show();
        return deleteDialog;
    }


    /**
     * Seeks only while the player is playing, so a drag while stopped is ignored. msec comes
     * straight from the seek bar, whose max is the duration in milliseconds.
     */
    private void seekPlayer(int msec) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(msec);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a millisecond duration for endTimeText. 95000 ms gives 95 s and "01:35"; 3725000 ms
     * gives 3725 s and remainFormat with 1, 2 and 5. Anything under one second is raised to 1 s
     * and shown as "00:01".
     */
    private void showEndTime(long playEndTime) {
        long endSeconds = playEndTime / 1000;
        if (endSeconds == 0) {
            endSeconds = 1;
        }
        String text = "";
        if (endSeconds >= 3600) {
            text = String.format(Locale.US, remainFormat, endSeconds / 3600,
                    (endSeconds / 60) % 60, endSeconds % 60);
        } else {
            text = String.format(Locale.US, "%02d:%02d", (endSeconds / 60) % 60,
                    endSeconds % 60);
        }
        endTimeText.setText(text);
    }

    /**
     * Asks for a new base name for the file at smpFullFile, keeping its folder and extension. On
     * success it pushes the new path to RecorderService and refreshes the status text.
     */
    private void showRenameDialog(final String smpFullFile, boolean isRename) {
        if (smpFullFile == null || folderPath == null) {
            return;
        }
        final Dialog dialogRename = new Dialog(this);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialogRename.setContentView(R.layout.dialog_rename_file);

        try {
            // 80% of the screen width, so a 1080 px wide screen gives an 864 px dialog; the height
            // wraps the content.
            dialogRename.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.80),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Not cancelable, so only the OK and Cancel buttons close it.
        dialogRename.setCancelable(false);
        final TextView tvOKBtn = (TextView) dialogRename.findViewById(R.id.btn_ok);
        final TextView tvCancelBtn = (TextView) dialogRename.findViewById(R.id.btn_cancel);
        tvOKBtn.setText(getResources().getString(android.R.string.ok));
        tvCancelBtn.setText(getResources().getString(android.R.string.cancel));
        final EditText editText = (EditText) dialogRename.findViewById(R.id.edt_file_name);
        try {
            // No fullscreen extract editor, and no suggestions, for the file name field.
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After the folder prefix is stripped, the name still starts with "/", which is why the
        // next lines use substring(1).
        final String fileName = smpFullFile.replaceFirst(folderPath, "");
        // The extension starts at the last dot, so "/v1.2.mp3" is prefilled as "v1.2".
        final String fileExtension = fileName.substring(fileName.lastIndexOf("."));
        editText.setText(fileName.substring(1, fileName.lastIndexOf(".")));
        editText.setSelection(editText.getText().length());
        tvOKBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String oldFileName = fileName;
                String newFileName = editText.getText().toString();
                // An empty field keeps the dialog open and does nothing.
                if (newFileName.equalsIgnoreCase("")) {
                    return;
                }
                // An unchanged name just closes the dialog without touching the file.
                if (newFileName.equals(fileName.substring(1, fileName.lastIndexOf(".")))) {
                    dialogRename.dismiss();
                } else {
                    String newFileNameWithExtension = "/" + newFileName + fileExtension;
                    // The target name is checked first; a clash shows a warning and leaves the
                    // dialog open for another try.
                    if (new File(folderPath + newFileNameWithExtension).exists()) {
                        String title = getString(R.string.title_warning);
                        String msg = getString(R.string.title_warning_file_exist);
                        showMessageDialog(title, msg);
                    } else {
                        // rename file
                        if (!FileUtil.renameFile(folderPath, oldFileName, newFileNameWithExtension)) {
                            String title = appContext.getString(R.string.title_warning);
                            showMessageDialog(title, "Error, File was not be renamed!");
                        } else {
                            // update the shown file path
                            // The new path must reach RecorderService before the UI refresh,
                            // because CODE_FILE_PATH_CHANGED reads the path back from there.
                            RecorderService.setFilePath(folderPath + newFileNameWithExtension);
                            updateUiForState(ActionCode.CODE_FILE_PATH_CHANGED);
                        }
                        // Closes after the rename attempt whether it worked or not; a failure has
                        // already shown its own warning.
                        dialogRename.dismiss();
                    }
                }
            }
        });
        tvCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRename.dismiss();
            }
        });
        dialogRename.show();

    }

    /**
     * @param isPROEnable true - keep showing the buy pro prompt. False - stop showing it.
     * @usage Saves whether the buy pro prompt should be shown again
     */
    private void savePromptPreference(boolean isPROEnable) {
        // Writes the show-again flag and writes the count back with its current value, or 1 when
        // absent, so the counter used by showProPromptIfDue is unchanged.
        SharedPreferences pro_pref = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
        int pro_count = pro_pref.getInt("PREF_PRO_COUNT_VALUE", 1);
        SharedPreferences.Editor editor = pro_pref.edit();
        editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", isPROEnable);
        editor.putInt("PREF_PRO_COUNT_VALUE", pro_count);
        editor.apply();
    }

    /**
     * Sets visibility and enabled state for one screen state. CODE_RECORD_START returns early so
     * the pause button stays visible. CODE_FILE_PATH_CHANGED only refreshes the status text, and
     * other unknown codes change nothing. The remaining five known codes fall through to hide and
     * disable the pause button at the end.
     */
    private void updateUiForState(int actCode) {
        if (actCode == ActionCode.CODE_RECORD_INIT) {
            Log.d("status", "ActCode.CODE_RECORD_INIT");
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainText.setVisibility(View.VISIBLE);
            endTimeText.setVisibility(View.GONE);
            startTimeText.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else if (actCode == ActionCode.CODE_RECORD_START) {
            // set title text while recording
            titleText.setText(getString(R.string.Recording));
            recordButton.setImageResource(R.drawable.player_stop_002);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            playButton.setEnabled(false);
            remainText.setVisibility(View.VISIBLE);
            endTimeText.setVisibility(View.GONE);
            startTimeText.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            saveStatusImage.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            pauseButton.setEnabled(true);
            pauseButton.setVisibility(View.VISIBLE);
            // Returns before the pause button is hidden at the end of the method, because pausing
            // is possible only while recording.
            return;
        } else if (actCode == ActionCode.CODE_RECORDING_STOP) {
            // set title text after record
            titleText.setText(getString(R.string.recorder_tab));
            Log.d("status", "ActCode.CODE_RECORDING_STOP");
            recordButton.setImageResource(R.drawable.recordhot_48);
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.player_play);
            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else if (actCode == ActionCode.CODE_MEDIA_PLAYING) {
            Log.d("status", "ActCode.CODE_MEDIA_PLAYING");
            endTimeText.setVisibility(View.VISIBLE);
            startTimeText.setVisibility(View.VISIBLE);
            playerSeekBar.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.player_stop_002);
            recordButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.record_disabled_icon);
            remainText.setVisibility(View.INVISIBLE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            saveStatusImage.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
        } else if (actCode == ActionCode.CODE_MEDIA_STOPPED) {
            Log.d("status", "ActCode.CODE_MEDIA_STOPED");
            playButton.setImageResource(R.drawable.player_play);
            recordButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.recordhot_48);
            recordButton.setVisibility(View.VISIBLE);
            endTimeText.setVisibility(View.GONE);
            startTimeText.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            remainText.setVisibility(View.VISIBLE);
            startTimeText.setText("");
            endTimeText.setText("");
            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            saveStatusImage.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
        } else if (actCode == ActionCode.CODE_MENU_DELETE_FILE) {
            Log.d("status", "ActCode.CODE_MENU_DELETE_FILE");
            // stopPlayback runs first and, when a player exists, applies CODE_MEDIA_STOPPED, which
            // shows rename, delete and share. The lines below hide them again, so this order must
            // stay.
            stopPlayback();
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainText.setVisibility(View.VISIBLE);
            timerText.setText("00:00");
            statusText.setText("");
            endTimeText.setVisibility(View.GONE);
            startTimeText.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.GONE);
            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            saveStatusImage.setVisibility(View.INVISIBLE);
        } else {
            // Reads the path back from RecorderService, so callers must set it there before
            // sending this code.
            if (actCode == ActionCode.CODE_FILE_PATH_CHANGED) {
                String fPath = RecorderService.getFilePath();
                statusText.setText(fPath);
            }
            return;
        }
        // Reached by the init, stop, media playing, media stopped and delete codes; none of them
        // allow pausing.
        pauseButton.setEnabled(false);
        pauseButton.setVisibility(View.GONE);
    }

    /**
     * Start recording
     *
     * @param outputfolderPath Output folder
     * @param newFileName      Output file
     * @return Return true if recording started
     * @usage Prepare for recording
     */
    private boolean startRecording(String outputfolderPath, String newFileName) {
        String extension = null;
        int samplingrate = SoundRecorderPreferenceActivity
                .getSampleRate(MainActivity.this);
        int channelNumer = SoundRecorderPreferenceActivity
                .getChannelCount(MainActivity.this);
        bitRate = SoundRecorderPreferenceActivity
                .getBitRate(MainActivity.this);
        int format = SoundRecorderPreferenceActivity
                .getFormat(MainActivity.this);
        float volume = SoundRecorderPreferenceActivity
                .getVolume(MainActivity.this);
        boolean rec_mode = SoundRecorderPreferenceActivity
                .isOggFormat(MainActivity.this);
        if (rec_mode) {
            extension = ".ogg";
        } else {
            extension = ".mp3";
        }

        recorder = new Recorder(MainActivity.this);
        // Reset and given the new bit rate and channel count so the remaining-space estimate
        // starts from this recording.
        storageHelper.reset();
        storageHelper.setBitRate(bitRate, channelNumer);

        // maxFileSize, still -1 unless changed, is passed so the recorder knows whether a size
        // limit applies.
        boolean started = recorder.startRecording(newFileName, extension,
                maxFileSize, samplingrate, channelNumer, bitRate,
                format, volume, rec_mode);
        try {
            // Shows the actual file path in the status line; any exception from getSampleFile is
            // only logged.
            if (recorder.getSampleFile().getAbsolutePath() != null) {
                String recordPath = recorder.getSampleFile().getAbsolutePath();
                statusText.setText(recordPath);
                saveStatusImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (maxFileSize != -1) {
            storageHelper.setFileSizeLimit(recorder.getSampleFile(), maxFileSize);
        }
        return started;
    }

    /**
     * show state paused record
     */
    private void showPausedState() {
        titleText.setText(getString(R.string.btn_stop));
        // Posted to the button's queue so the animation starts once the view can take it.
        pauseButton.post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                anim.setStartOffset(500);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                pauseButton.startAnimation(anim);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
        try {
            // Cancelling stops the ticks but keeps the field; startTimer cancels it again and
            // replaces it on resume.
            recordTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show state recoding
     */
    private void showRecordingNotification() {
        // Sets the title and restarts the one-second timer; the counter continues from
        // RecorderService.recordSeconds.
        titleText.setText(R.string.notification_recording);
        startTimer();
    }

    /**
     * @usage : send action to service with action code
     */
    private void sendServiceAction(final int actionCode) {
        // The intent goes out only while RecorderService reports recording; otherwise the call
        // does nothing.
        if (RecorderService.isRecording()) {
            final Intent srvIntent = new Intent(MainActivity.this, RecorderService.class);
            srvIntent.putExtra("action_type", actionCode);
            startService(srvIntent);
        }
    }

    /**
     * Config Ad View
     */
    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.str_ads_full_settings_voice_recorder));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                // Runs the action stored by the click that showed the ad.
                if (pendingAdAction == actionRateApp) {
                    try {
                        AppSelfLib.openGooglePlayNewApp(appContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (pendingAdAction == actionSettings) {
                    Intent intent = new Intent(appContext, SoundRecorderPreferenceActivity.class);
                    startActivity(intent);
                }
                // Reset so a later close without a new click does nothing.
                pendingAdAction = 0;
                // Loads the next interstitial so a later click can show one again.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                super.onAdClosed();
            }
        });
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialAdRequest);
    }

    /**
     * Counts launches in preferences and shows the buy prompt on the 4th call and every 5th after
     * that, unless the user turned it off. The package-name check stops it for any build with
     * another package name.
     */
    private void showProPromptIfDue() {
        try {
            if (!this.getPackageManager().getPackageInfo(getPackageName(), 0).packageName.equals("studio.dorvoza.recoder.voice.audio"))
                return;
            SharedPreferences pro_pref = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
            boolean isContinueShowDialog = true;
            try {
                isContinueShowDialog = pro_pref.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
            } catch (Exception ignored) {
            }
            if (!isContinueShowDialog)
                return;
            int pro_count = 1;
            try {
                pro_count = pro_pref.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception ignored) {
            }
            // && binds tighter than ||, so this is count == 4 or (count > 4 and (count - 4) % 5 ==
            // 0): 4, 9 and 14 show the prompt, while 5 to 8 do not.
            if (pro_count == 4 || pro_count > 4 && (pro_count - 4) % 5 == 0) {
                showBuyProDialog();
            }
            // The count grows on every call that gets this far, whether the prompt showed or not.
            SharedPreferences.Editor editor = pro_pref.edit();
            editor.putInt("PREF_PRO_COUNT_VALUE", pro_count + 1);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "Later" keeps the prompt coming, "No" stops it, and "Yes" stops it and opens the store page;
     * all three go through savePromptPreference.
     */
    private void showBuyProDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.msg_buy_pro);
            alertDialogBuilder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    savePromptPreference(true);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    savePromptPreference(false);
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    savePromptPreference(false);
                    openProStore();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries the store app scheme first and falls back to the web page when no activity can handle
     * it.
     */
    private void openProStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=studio.dorvoza.recoder.voice.audiopro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=studio.dorvoza.recoder.voice.audiopro")));
        }
    }

    /**
     * @usage : On click event for all controll button
     */
    private void setupClickListeners() {
        xfaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a loaded interstitial the store is opened only after the ad closes, through
                // pendingAdAction; otherwise it opens at once.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAdAction = actionRateApp;
                } else {
                    try {
                        AppSelfLib.openGooglePlayNewApp(appContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, SoundRecorderPreferenceActivity.class);
                startActivity(intent);
            }
        });
        recordButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The button toggles on RecorderService's recording state, not on any field
                    // here.
                    if (RecorderService.isRecording()) {
                        // Set before stopRecording, so the not-recording broadcast that follows
                        // sees it and skips a second stop.
                        recordingStopped = true;
                        stopRecording();
                        recordStateImage.setImageResource(R.drawable.mic_recording_stop);
                        updateUiForState(ActionCode.CODE_RECORDING_STOP);
                    } else {
                        // Cleared before starting, so the level meter moves for the new take.
                        recordingStopped = false;
                        boolean started = beginRecording();
                        // When starting fails, beginRecording has already shown why, and the
                        // screen stays as it was.
                        if (!started) {
                            return;
                        }
                        recordStateImage.setImageResource(R.drawable.mic_recording);
                        updateUiForState(ActionCode.CODE_RECORD_START);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // start or stop playback of the last recording
        playButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // Hides the remaining-time line for playback; CODE_MEDIA_STOPPED shows it
                    // again.
                    remainText.setVisibility(View.GONE);
                    if (!playing) {
                        startPlayback();
                    } else {
                        stopPlayback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        playListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openPlayerActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Seeks when a touch starts and when it ends; progress changes during the drag are
        // ignored.
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekPlayer(seekBar.getProgress());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                seekPlayer(seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        renameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renames whatever path RecorderService holds, the last recording or one set by
                // the file-path broadcast.
                String path2File = RecorderService.getFilePath();
                showRenameDialog(path2File, true);
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.delete_file_title);
                String msg = getResources().getString(R.string.delete_file_message);
                String path2File = RecorderService.getFilePath();
                showDeleteDialog(title, msg, path2File);
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });
    }

    /**
     * Does nothing when no player exists, including leaving the screen as it is. Otherwise it
     * stops, marks playback off, restores the stopped layout and releases the player. The pending
     * progressUpdater stays queued; when it runs, updateProgress finds mediaPlayer null and does
     * not repost.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer == null) {
                return;
            }

            // Release resources
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            playing = false;
            updateUiForState(ActionCode.CODE_MEDIA_STOPPED);
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Run every timer tick and on resume while recording. It returns true only after it has
     * stopped the recording for lack of space; unknown storage never stops it.
     */
    private boolean checkStorageFull() {

        long remainingTimeInterval = updateRemainingTime();

        if (remainingTimeInterval == StorageHelper.UNKNOWN) {

            // Storage is unknown; no need to tell user it's full
            return false;
        }

        if (remainingTimeInterval <= 0) {

            try {
                // The remaining-time line shows a size of zero in place of a time.
                remainText.setText(remainLabel + " 0B");
                stopRecording();
                updateUiForState(ActionCode.CODE_RECORDING_STOP);
                // Sends the action only while RecorderService still reports recording, as
                // sendServiceAction checks.
                sendServiceAction(5);
                // appContext is this activity, so the cast holds. The dialog is skipped while the
                // activity is finishing.
                if (!((Activity) appContext).isFinishing()) {
                    showMessageDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.storage_is_full));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Turns free bytes into seconds of recording at the current bit rate, writes them into
     * remainText and returns the seconds, or StorageHelper.UNKNOWN.
     */
    private long updateRemainingTime() {
        long storageSpace = storageHelper.getBytesRemaining();
        // When SD Card is not mounted or error happen while update SD card state
        if (storageSpace == StorageHelper.UNKNOWN) {
            remainText.setText(remainLabel + " Unknown");
            return StorageHelper.UNKNOWN;
        }

        // Kilobytes, matching the per-second rate below.
        long remainingBytes = storageSpace / 1024;

        // kilobytes written per second for the current bit rate
        int oneSecs = 16;
        // The rate is the bit rate in kbit/s divided by 8; 128 and any bit rate not listed keep
        // the default 16 KB/s.
        switch (bitRate) {
            case 16:
                oneSecs = 2;
                break;
            case 32:
                oneSecs = 4;
                break;
            case 64:
                oneSecs = 8;
                break;
            case 128:
                break;
            case 160:
                oneSecs = 20;
                break;
        }
        // Example: 1 GiB is 1048576 KB, and 1048576 / 16 gives 65536 s at 128 kbit/s.
        long allSecs = remainingBytes / oneSecs;

        int minutes = (int) (allSecs / 60);
        int hours = minutes / 60;
        // For 65536 s this gives 1092 minutes, 18 hours, 12 minutes left over and 16 seconds,
        // shown as "18:12:16".
        if (minutes >= 60) {
            minutes %= 60;
        }
        int seconds = (int) (allSecs % 60);
        String minuteStr = String.format("%02d", minutes);
        String secondsStr = String.format("%02d", seconds);
        String timeStr = "";
        if (hours > 0) {
            // Hours are not zero-padded, while minutes and seconds always have two digits.
            timeStr = hours + ":" + minuteStr + ":" + secondsStr;
        } else {
            timeStr = minuteStr + ":" + secondsStr;
        }
        remainText.setText(remainLabel + " " + timeStr);

        return allSecs;
    }

    private void shareFile() {
        try {
            String fPath = RecorderService.getFilePath();
            if (fPath != null) {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    String[] recipients = new String[]{""};
                    share.putExtra(Intent.EXTRA_EMAIL, recipients);
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fPath));
                    share.setType("audio/mpeg");
                    startActivity(Intent.createChooser(share, "Share file "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showMessageDialog(getResources().getString(R.string.title_warning), "No file was selected!");
            }
        } catch (Exception e) {
            showMessageDialog(getResources().getString(R.string.title_warning), appContext.getResources().getString(R.string.error_to_send_file));
            e.printStackTrace();
        }
    }

    private void openPlayerActivity() {
        // Releases the player first so playback does not continue under the list screen.
        stopPlayback();
        Intent i = new Intent(MainActivity.this, PlayerActivity.class);
        startActivity(i);
    }

    /**
     * Replaces any running timer and task with a new pair that ticks every 1000 ms starting at
     * once. Each tick shows the count, then increments it.
     */
    private void startTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = null;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        recordTimer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, so each tick is moved to the UI thread
                // before touching views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The value shown is the count before the increment, so the first tick of
                        // a new take shows 0 seconds.
                        timerText.setText(FileUtil.formatTime(RecorderService.recordSeconds));
                        RecorderService.recordSeconds++;
                        // resync the counter with the real file duration every minute
                        if (RecorderService.recordSeconds % 60 == 0) {
                            try {
                                // A temporary player reads the file duration in milliseconds. For
                                // example, at count 60 a reported 59500 ms resets the count to 59.
                                // A null player leaves the count unchanged.
                                MediaPlayer tMediaPlayer = MediaPlayer.create(appContext, Uri.parse(lastFilePath));
                                if (tMediaPlayer != null) {
                                    RecorderService.recordSeconds = tMediaPlayer.getDuration() / 1000;
                                    tMediaPlayer.release();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // May stop the recording from inside the tick; stopRecording then cancels
                        // this timer.
                        checkStorageFull();
                    }
                });
            }
        };
        recordTimer.scheduleAtFixedRate(timerTask, 0, 1000);

    }

    /**
     * Offers to open the app's settings page, where permissions can be granted by hand; cancel
     * only closes.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.open_app_grant_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create()
                .show();
    }


    /**
     * Opens this package's details page in system settings; onActivityResult matches the 1990
     * request code when the user comes back and rechecks the permissions.
     */
    private void openAppSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 1990);
    }

    /**
     * Computes the buffer's RMS, smooths it, converts it to dB and posts a meter update. Example:
     * an average of 1000 gives 0.0791 * 1000, about 79.1, and 20 * log10 gives about 38 dB. The
     * drawn level is then (10 + 38) / 60, about 0.80.
     */
    @Override
    public void onAudioBuffer(short[] data) {
        if (levelUpdating) return;
        levelUpdating = true;
        double ms = 0;
        for (int i = 0; i < data.length; i++) {
            // The product of two shorts is an int, at most 32768 squared, which fits, and the sum
            // is kept in a double.
            ms += (data[i] * data[i]);
        }
        ms /= data.length;
        double rms = Math.sqrt(ms);
        smoothedAmplitude = smoothingFactor * smoothedAmplitude
                + (1 - smoothingFactor) * rms;

        final double db = 20 * Math.log10(levelScale * smoothedAmplitude);
        levelDrawable.post(new Runnable() {
            public void run() {
                // The meter moves only while recordingStopped is false and the service is not
                // paused. The record button sets it false when starting and true when stopping,
                // so a stopped or paused recorder shows level 0.
                if (!recordingStopped && !RecorderService.isPaused) {
                    levelDrawable.setLevel((levelOffset + db) / 60);
                } else {
                    levelDrawable.setLevel(0);
                }
                levelUpdating = false;
            }
        });
    }

    /**
     * @return return true if begin record else return false
     * @usage : begin a new recording for action record button
     */
    public boolean beginRecording() {
        try {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            showMessageDialog(appContext.getString(R.string.title_warning),
                    getResources().getString(R.string.insert_sd_card));
            return false;
        } else if (storageHelper.hasSpaceAvailable()) {
            try {
                // The yyyy_MM_dd_HH_mm_ss pattern with Locale.US keeps ASCII digits on any device
                // locale, and the names sort in time order.
                newFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
                File directory = new File(folderPath);
                // A failed mkdir only shows a warning; execution continues to startRecording,
                // whose result decides the return value.
                if (!directory.exists() && !directory.mkdir()) {
                    // can't create folder to save file
                    showMessageDialog(appContext.getString(R.string.title_warning),
                            appContext.getResources().getString(R.string.check_your_ad_card));
                }
                if (startRecording(folderPath, newFileName)) {
                    sendServiceAction(3);
                    titleText.setText(getString(R.string.Recording));
                    mediaPlayer = null;
                    recordButton.setImageResource(R.drawable.player_stop_002);

                    RecorderService.recordState = RecorderService.STATE_RECORDING;
                    // Saved for the timer, which reopens this file every minute to resync the
                    // counter.
                    lastFilePath = recorder.getSampleFile().getAbsolutePath();
                    // start timer record
                    startTimer();
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                showMessageDialog(appContext.getString(R.string.title_warning),
                        appContext.getResources().getString(R.string.check_your_ad_card));
                return false;
            }
        } else {
            showMessageDialog(appContext.getString(R.string.title_warning),
                    getResources().getString(R.string.storage_is_full));
            return false;
        }
    }

    /**
     * @usage : Stops the current recording and offers to rename the saved file.
     */
    public void stopRecording() {
        RecorderService.recordState = RecorderService.STATE_STOPPED;
        RecorderService.isPaused = false;
        pauseButton.clearAnimation();
        recordTimer.cancel();
        // Zeroed here so the next startTimer begins a new take at 0 seconds.
        RecorderService.recordSeconds = 0;

        try {
            if (recorder != null) {
                recorder.stopRecording();
            }
            recordButton.setImageResource(R.drawable.player_stop_002);

            // The file path comes from RecorderService, not from the recorder, so it must already
            // be set there; a null path throws inside the try and is only logged.
            String filePath = RecorderService.getFilePath();
            File recordedFile = new File(filePath);
            if (!recordedFile.exists()) {
                timerText.setText("00:00");
                statusText.setText(appContext.getResources().getString(
                        R.string.error_to_check_sd_card));
                try {
                    recordedFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showMessageDialog(
                        getResources().getString(R.string.title_warning),
                        appContext
                                .getResources()
                                .getString(
                                        R.string.error_cant_save_file_sd_card));
            }

            // Receives the absolute path; showRenameDialog removes the folderPath prefix from it.
            showRenameDialog(recordedFile.getAbsolutePath(), true);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * @usage : Plays the last recorded file.
     */
    public void startPlayback() {
        try {
            // Release resources
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer = new MediaPlayer();
            String path = RecorderService.getFilePath(); // path to read

            //set time zero
            startTimeText.setText("00:00");
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            // The max is in milliseconds, so seek bar progress and seekTo positions share one
            // unit.
            playerSeekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();
            duration = mediaPlayer.getDuration();
            showEndTime(duration);
            try {
                // Starts the one-second progress chain; updateProgress reposts itself while the
                // player plays.
                updateProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The player may already be released and nulled by updateProgress reaching the end;
            // then only the flags and layout are reset here.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    if (mediaPlayer != null) {
                        playerSeekBar.setProgress(0);
                        handler.removeCallbacks(progressUpdater);
                        mediaPlayer.release();
                    }

                    mediaPlayer = null;
                    playing = false;
                    updateUiForState(ActionCode.CODE_MEDIA_STOPPED);

                }

            });
            // Set last, so an exception from setDataSource or prepare leaves playback marked off.
            playing = true;
            updateUiForState(ActionCode.CODE_MEDIA_PLAYING);
        } catch (Exception e) {
            showMessageDialog(
                    getResources().getString(R.string.title_warning),
                    appContext.getResources().getString(R.string.error_to_open_file));
            e.printStackTrace();
        }
    }

    /**
     * @usage : Update timer when play record
     */
    public void updateProgress() {
        try {
            // One chain at a time: a new playback replaces the pending update.
            handler.removeCallbacks(progressUpdater);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playerSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPosition = mediaPlayer.getCurrentPosition();
                long currentSeconds = currentPosition / 1000;
                Log.d("currentPosition: " + currentPosition, "" + mediaPlayer.getDuration());
                // Reaching the duration is handled here like completion: the player is released
                // and the stopped layout is shown.
                if (currentPosition >= mediaPlayer.getDuration()) {
                    playerSeekBar.setProgress(0);
                    handler.removeCallbacks(progressUpdater);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playing = false;
                    updateUiForState(ActionCode.CODE_MEDIA_STOPPED);
                    return;
                }

                String text = "";
                // From one hour on the three-field remainFormat is used; below that it shows mm:ss.
                if (currentSeconds >= 3600) {
                    text = String.format(Locale.US, remainFormat, currentSeconds / 3600,
                            (currentSeconds / 60) % 60, currentSeconds % 60);
                } else {
                    text = String.format(Locale.US, "%02d:%02d", (currentSeconds / 60) % 60,
                            currentSeconds % 60);
                }
                startTimeText.setText(text);
                handler.postDelayed(progressUpdater, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Request code 1990 is the one openAppSettings uses; on return the permission overlay is shown
     * or hidden to match the current grants.
     */
    @Override
    protected void onActivityResult(int eRequestCode, int eResultCode, Intent eIntent) {
        super.onActivityResult(eRequestCode, eResultCode, eIntent);
        if (eRequestCode == 1990) {
            if (PermissionUtil.hasPermissions(this)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Releases any playback first. When nothing is recording, it cancels the service notification
     * and leaves normally. During a recording it opens the home screen instead, so the activity is
     * not finished and the recording goes on.
     */
    @Override
    public void onBackPressed() {
        try {
            // Release resources
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!RecorderService.isRecording()) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(RecorderService.NOTIFICATION_ID);
            super.onBackPressed();
        } else {
            final Intent backgroundIntent = new Intent(Intent.ACTION_MAIN);
            backgroundIntent.addCategory(Intent.CATEGORY_HOME);
            backgroundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(backgroundIntent);
        }
    }

    /**
     * Overlay shown while required permissions are missing; tapping it asks for them again.
     */
    LinearLayout permissionLayout;

    /**
     * @usage : - Init UI - Init broadcast receivers for recording state, call state and file path
     * - Init button event
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_main_layout);
        // Set just before the check below, so the record tab is always drawn highlighted here.
        recordTabActive = true;
        settingsButton = (ImageButton) this.findViewById(R.id.img_bar_settings);
        renameButton = (ImageView) this.findViewById(R.id.img_bar_rename);
        deleteButton = (ImageView) this.findViewById(R.id.img_bar_del);
        shareButton = (ImageView) this.findViewById(R.id.img_bar_share);
        xfaceButton = (ImageView) this.findViewById(R.id.img_bar_xface);
        recordStateImage = (ImageView) this.findViewById(R.id.img_record_state);
        statusLayout = (LinearLayout) MainActivity.this.findViewById(R.id.rl_recoder_status);
        titleText = (TextView) this.findViewById(R.id.tv_player_title);
        permissionLayout = (LinearLayout) MainActivity.this.findViewById(R.id.lock_permiss_layout);
        permissionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("mLayoutLockPermisson", "onClick: " + PermissionUtil.hasPermissions(MainActivity.this));
                if (!PermissionUtil.hasPermissions(MainActivity.this)) {
                    PermissionUtil.requestPermissions(MainActivity.this);
                }
            }
        });
        pauseButton = (ImageButton) this.findViewById(R.id.btn_pause_record);
        // Toggles pause by hand, setting the same RecorderService fields as callStateReceiver does
        // for calls.
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderService.isPaused) {
                    RecorderService.isPaused = false;
                    RecorderService.recordState = RecorderService.STATE_RECORDING;
                    showRecordingNotification();
                    pauseButton.clearAnimation();
                } else {
                    RecorderService.isPaused = true;
                    RecorderService.recordState = RecorderService.STATE_PAUSED;
                    showPausedState();
                }
            }
        });
        // Assigned before any handler that reads it can run, and before getFolderPath below uses
        // it.
        appContext = this;

        // Init action button
        recordButton = (ImageButton) findViewById(R.id.btn_record);
        playListButton = (ImageButton) findViewById(R.id.btn_play_list);
        playButton = (ImageButton) findViewById(R.id.btn_play);

        timerText = (TextView) findViewById(R.id.recoder_timer);
        statusText = (TextView) findViewById(R.id.recoder_status);
        saveStatusImage = (ImageView) findViewById(R.id.img_save_status);
        remainText = (TextView) findViewById(R.id.recoder_remain);
        tabRecordText = (TextView) findViewById(R.id.tv_record_tab);
        tabRecordButton = (ImageButton) findViewById(R.id.tab_record);
        levelDrawable = (BarLevelDrawable) findViewById(R.id.bar_level_drawable_view);
        if (recordTabActive) {
            tabRecordButton.setImageResource(R.drawable.recorder_blue_48);
            tabRecordText.setTextColor(Color.BLUE);
        }
        startTimeText = (TextView) MainActivity.this.findViewById(R.id.tv_recorder_start_time_play);
        endTimeText = (TextView) MainActivity.this.findViewById(R.id.tv_recorder_end_time_play);
        playerSeekBar = (SeekBar) findViewById(R.id.progressBar_recorder_player);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The volume is only the seek bar's first value; startPlayback later sets its range to the
        // file duration.
        playerSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // get folder save record path
        folderPath = SoundRecorderPreferenceActivity
                .getFolderPath(appContext);

        remainLabel = getString(R.string.Recording_remain);
        remainFormat = getString(R.string.timer_format_remain);
        storageHelper = new StorageHelper();
        recorder = new Recorder(MainActivity.this);
        setupClickListeners();
        // Local broadcasts reach only receivers in this process; all three are unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingStateReceiver, new IntentFilter(RecorderService.ACTION_STATE)); // Recording state receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, new IntentFilter(RecorderService.ACTION_CALL_STATE)); // Call state receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(filePathReceiver, new IntentFilter(ActionCode.ACTION_FILE_PATH_CHANGED)); // File path receiver
        // Fills the remaining-time line before any recording starts.
        updateRemainingTime();
        updateUiForState(ActionCode.CODE_RECORD_INIT);
        try {
            CoreService.initPackageName(appContext);
            CoreService.initCallRecorderPackageName(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppSelfLib.showRateActivityNewStyleHighScore(appContext, 1, "support@mail.example", getString(R.string.app_name));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (RecorderService.isRecording()) {
            recordStateImage.setImageResource(R.drawable.mic_recording);
            updateUiForState(ActionCode.CODE_RECORD_START);
            String recordPath = recorder.getSampleFile().getAbsolutePath();
            statusText.setText(recordPath);
            startTimer();
        }

        try {
            // Any exception from ad setup is dropped without logging.
            setupAds();
        } catch (Exception e) {
        }
        try {
            showProPromptIfDue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requests missing permissions at once; the overlay stays visible until they are granted.
        if (PermissionUtil.hasPermissions(this)) {
            permissionLayout.setVisibility(View.GONE);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
            PermissionUtil.requestPermissions(this);
        }
    }

    /**
     * Removes the ad and playback and unregisters all three receivers; the recording itself is not
     * stopped here.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        stopPlayback();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(filePathReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);
        super.onDestroy();

    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * When permissions are still missing and either rationale check is false, as it is after the
     * user picked "don't ask again", it points the user to the settings page.
     */
    @Override
    public void onRequestPermissionsResult(int eRequestCode, String[] ePermissions, int[] eGrantResults) {
        if (eRequestCode == PermissionUtil.REQUEST_CODE) {
            Log.d("onRequestPermissionsResult", "" + PermissionUtil.hasPermissions(this));
            if (PermissionUtil.hasPermissions(this)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || !shouldShowRequestPermissionRationale((Manifest.permission.RECORD_AUDIO))) {
                    Log.d("CheckPer :" + shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE), "" + shouldShowRequestPermissionRationale((Manifest.permission.RECORD_AUDIO)));
                    showPermissionDialog();
                }
            }
        }
        super.onRequestPermissionsResult(eRequestCode, ePermissions, eGrantResults);
    }

    /**
     * Reloads the bit rate because the preferences may have changed while the settings screen was
     * open. While recording, it rechecks storage before restoring the recording layout.
     */
    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        bitRate = SoundRecorderPreferenceActivity.getBitRate(MainActivity.this);
        super.onResume();
        if (RecorderService.isRecording()) {
            checkStorageFull();
            updateUiForState(ActionCode.CODE_RECORD_START);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
