/*
 * Plays a list of recordings with one MediaPlayer that is released and recreated for each item,
 * chaining through playNext on completion or when an item can't be opened. A handler loop, posted
 * once in onCreate, refreshes the seek bar and elapsed time every second until onDestroy removes
 * it. The play button toggles pause, or after the list has ended starts again at the last index
 * played.
 */
package studio.dorvoza.recoder.voice.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import studio.dorvoza.recoder.voice.audio.model.PlaybackArgs;
import studio.dorvoza.recoder.voice.audio.model.Recording;
import studio.dorvoza.recoder.voice.audio.util.FileUtil;

/**
 * Plays the recordings handed over by the list, from the chosen one on, each after the other.
 */
public class FilePlayActivity extends Activity {
    private List<Recording> recordings;
    private int position;
    private MediaPlayer player;
    private TextView nameText;
    private TextView elapsedText;
    private TextView totalText;
    private SeekBar seekBar;
    private ImageButton playButton;
    /**
     * Created on the main thread, so the updater runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // player is null between items and after the list ends; the loop keeps posting itself
            // and just leaves the views alone then.
            if (player != null) {
                seekBar.setProgress(player.getCurrentPosition());
                // getCurrentPosition is in milliseconds; the division gives whole seconds.
                elapsedText.setText(FileUtil.formatTime(player.getCurrentPosition() / 1000));
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_play);
        nameText = (TextView) findViewById(R.id.tv_play_name);
        elapsedText = (TextView) findViewById(R.id.tv_play_elapsed);
        totalText = (TextView) findViewById(R.id.tv_play_total);
        seekBar = (SeekBar) findViewById(R.id.seek_play);
        playButton = (ImageButton) findViewById(R.id.btn_play_pause);

        // Expects a PlaybackArgs under bundle_data in the bundle extra bundle_object; without it
        // this line throws.
        PlaybackArgs args = (PlaybackArgs) getIntent().getBundleExtra("bundle_object").getSerializable("bundle_data");
        recordings = args.getRecordings();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position still holds the last index played, so a tap after the end replays that
                // item.
                if (player == null) {
                    play(position);
                } else if (player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(R.drawable.player_play);
                } else {
                    player.start();
                    playButton.setImageResource(R.drawable.pause_icon);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the updater's setProgress calls arrive with fromUser
                // false.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // An index outside the list throws from recordings.get in play.
        play(args.getPosition());
        handler.post(progressUpdater);
    }

    /** Plays recordings[index]; when it ends or can't be opened, the next one follows. */
    private void play(final int index) {
        release();
        position = index;
        nameText.setText(recordings.get(index).getFile().getName());
        try {
            player = new MediaPlayer();
            player.setDataSource(recordings.get(index).getFile().getPath());
            // Synchronous, so the duration is known before the seek bar range is set; the UI
            // thread waits while the file loads.
            player.prepare();
            // Seek bar units are milliseconds, matching seekTo and getCurrentPosition.
            seekBar.setMax(player.getDuration());
            totalText.setText(FileUtil.formatTime(player.getDuration() / 1000));
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Uses the captured index, so completion advances from this item.
                    playNext(index);
                }
            });
            player.start();
            playButton.setImageResource(R.drawable.pause_icon);
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable file is skipped; a list of unreadable files ends after one try each,
            // with play and playNext nesting once per file.
            playNext(index);
        }
    }

    /** After recordings[index], ended or unplayable, the next one plays; past the last one all stops. */
    private void playNext(int index) {
        if (index + 1 < recordings.size()) {
            play(index + 1);
        } else {
            release();
            // Resets the progress views, since the updater skips them while player is null.
            seekBar.setProgress(0);
            elapsedText.setText(FileUtil.formatTime(0));
            playButton.setImageResource(R.drawable.player_play);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first so no queued update runs against a released player.
        handler.removeCallbacks(progressUpdater);
        release();
        super.onDestroy();
    }
}
