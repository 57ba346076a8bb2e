/*
 * Shows recordings found under a folder as a list of rows, with each folder's files newest first,
 * inline playback in the row being played, and local broadcasts for the other actions. The
 * constructor starts FileScanTask, which walks the folder off the UI thread, swaps the result into
 * items on the UI thread, and then starts DurationLoadTask to fill in each recording's duration
 * and redraw. getView binds each row and its listeners. Selection lives in selectedPosition plus
 * the static selectedRow and firstRow views, so a highlight change can clear the old row. Playback
 * uses one MediaPlayer at a time, which bindPlayer ties to the tapped row's seek bar, time label
 * and play button, and updateProgress repaints them once a second.
 */
package studio.dorvoza.recoder.voice.audio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import studio.dorvoza.recoder.voice.audio.FilePlayActivity;
import studio.dorvoza.recoder.voice.audio.R;
import studio.dorvoza.recoder.voice.audio.model.PlaybackArgs;
import studio.dorvoza.recoder.voice.audio.model.Recording;
import studio.dorvoza.recoder.voice.audio.util.ActionCode;

public class FileListAdapter extends ArrayAdapter<Recording> {

    /**
     * Both locks are string literals: loadLock guards starting a scan and updateLock guards
     * notifyDataSetChanged.
     */
    private static String loadLock = "lockLoadData";
    private static String updateLock = "lock";
    /**
     * These are static, so the highlighted row, the first row and the play state are shared by
     * every instance of this adapter.
     */
    private static RelativeLayout selectedRow;
    private static RelativeLayout firstRow;
    private static boolean playing;
    /**
     * This is the index into items of the highlighted row. It starts at 0, so the first row is
     * selected before any tap, and a scan that finds currentPath moves it to that recording.
     */
    private int selectedPosition = 0;
    private MediaPlayer player;
    private File folder;
    private Activity activity;
    private Context context;
    private List<Recording> items = new ArrayList<Recording>();
    /**
     * Each scanned file's path is compared with this case-insensitively to preselect it.
     */
    private String currentPath = RecorderService.getFilePath();
    /**
     * This pattern is used for times of an hour or more; shorter times use a minutes:seconds
     * pattern.
     */
    private String timeFormat = "%02d:%02d:%02d";
    private int currentPosition = 0;
    /**
     * These three views point at the row last passed to bindPlayer; updateProgress and the
     * completion listener write to them.
     */
    private TextView startTimeView;
    private SeekBar progressBar;
    private Handler handler = new Handler();
    private ImageButton playButton;
    /**
     * Both are written during a scan, so the index stays continuous across nested folders;
     * FileScanTask resets them before each scan.
     */
    boolean selectionFound = false;
    int count = 0;
    /**
     * It is reposted through handler, so each progress update runs on the looper of the thread
     * that constructed the adapter.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * getView never calls super, so the layout given to super is not what draws the rows.
     * loadFiles returns at once, and items stays empty until the scan's onPostExecute.
     */
    public FileListAdapter(Activity activity, Context context, File folder, MediaPlayer player) {
        super(activity, R.layout.row_player_layout);

        this.context = context;
        this.activity = activity;
        this.player = player;
        this.folder = folder;

        loadFiles();
    }

    /**
     * Returns recordings in the order the rows show them. Within each folder, files are sorted
     * oldest first and then walked backward, and a subfolder's recordings are inserted where that
     * folder falls. Only names containing a dot count. Example: modified times 10, 30, 20 sort to
     * 10, 20, 30 and are added as 30, 20, 10.
     */
    @SuppressLint("NewApi")
		private List<Recording> scanFiles(File folder) {
        List<Recording> recordings = new ArrayList<Recording>();
        File[] files = folder.listFiles();



        if (files.length > 0) {
            try {
                // Both branches sort ascending by lastModified; the older-API branch reads each
                // time once into a ModifiedTimeKey before sorting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Arrays.sort(files, new Comparator<File>()
                    {
                        public int compare(File object1, File object2) {
                            long k = object1.lastModified();
                            long l = object2.lastModified();
                            if (k < l)
                                return -1;
                            else if (k == l)
                                return 0;
                            else
                                return 1;
                        }
                    });
                } else {
                    ModifiedTimeKey[] objDecorated;
                    objDecorated = new ModifiedTimeKey[files.length];
                    for (int i = 0; i < files.length; i++) {
                        objDecorated[i] = new ModifiedTimeKey(files[i]);
                    }

                    Arrays.sort(objDecorated);
                    for (int i = 0; i < files.length; i++) {
                        files[i] = objDecorated[i].file;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = files.length - 1; i >= 0; i--) {
                File item = files[i];
                if (item.isDirectory()) {
                    recordings.addAll(scanFiles(item));
                } else if (item.getName().contains(".")) {
                    Recording recording = new Recording(item, false, "", false);
                    recordings.add(recording);

                    // count is the index this recording gets in the full list, because the field
                    // keeps counting through recursive calls; only the first match sets
                    // selectedPosition.
                    if (!selectionFound && (currentPath != null) && currentPath.equalsIgnoreCase(recording.getFile().getPath())) {
                        selectedPosition = count;
                        selectionFound = true;
                    }

                    count++;
                }
            }
        }
        return recordings;
    }


    /**
     * getView may have painted position 0 as the default selection, so choosing any other position
     * clears firstRow as well.
     */
    private void selectRow(RelativeLayout rowLayout, int position) {
        if (selectedRow != null) {
            selectedRow.setBackgroundResource(R.color.transfer);
        }

        rowLayout.setBackgroundResource(R.color.dark_orange);
        selectedRow = rowLayout;
        selectedPosition = position;

        if ((selectedPosition != 0) && (firstRow != null)) {
            firstRow.setBackgroundResource(R.color.transfer);
        }

        // sendBroadcastAction puts neither argument into its intent, so this only sends a refresh
        // broadcast.
        sendBroadcastAction(ActionCode.selectAction, items.get(position).isSelected());
    }


    /**
     * Releases any earlier player before building a new one, so only one recording plays at a
     * time. prepare() runs on the calling thread, and the seek bar's max is set to the duration in
     * milliseconds to match getCurrentPosition.
     */
    private void startPlayback(Recording item, final ViewHolder holder) {
        Log.d("myPlayMedia getPath",item.getFile().getPath());

        if (player != null) {
            player.release();
            player = null;
        }


        try {
            // Rebinds the shared progress views to this row before playback starts, because
            // updateProgress and the completion listener write to them.
            bindPlayer(holder);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            String path = item.getFile().getPath();
            player = new MediaPlayer();
            startTimeView.setText("00:00");
            player.setDataSource(path);
            player.prepare();
            progressBar.setMax(player.getDuration());
            player.start();
            updateProgress();

            // When playback reaches its end, the player is released and the play icon is reset on
            // the row bound last.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (player != null) {
                        progressBar.setProgress(0);
                    }

                    player.release();
                    player = null;
                    playing = false;
                    playButton.setBackgroundResource(R.drawable.player_play_state);
                }
            });

            playing = true;
        } catch (Exception e) {
            e.printStackTrace();
            // An unplayable file leaves no player behind, so the row keeps its play icon.
            player.release();
            player = null;
        }

    }

    /**
     * Stops inline playback first so the new screen does not play over it. PlaybackArgs carries
     * the whole list and the start index; it is wrapped in a Bundle under one key, and the Bundle
     * goes into the intent under another key.
     */
    private void openPlayerActivity(int startPosition) {
        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, FilePlayActivity.class);
        PlaybackArgs args = new PlaybackArgs(items, startPosition);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_data", args);
        intent.putExtra("bundle_object", bundle);

        context.startActivity(intent);
    }

    /**
     * Seeks only while playing, so drags on a paused or finished player are ignored; an
     * IllegalStateException from a player in the wrong state is logged.
     */
    private void seekTo(int position) {
        try {
            if ((player != null) && player.isPlaying()) {
                player.seekTo(position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context must be an Activity for the cast, and a finishing one gets no dialog. Labels and
     * icons are parallel arrays, and the tapped index picks the action in the same order: 0 opens
     * the player at the selected row, while 1 to 3 broadcast delete, rename and send.
     */
    @SuppressLint("NewApi")
    private void showActionDialog() {
        if (((Activity) context).isFinishing()) {
            return;
        }

        String[] items = {context.getString(R.string.btn_play), context.getString(R.string.btn_delete), context.getString(R.string.rename_file_title), context.getString(R.string.btn_send)};
        Integer[] imageIds = {R.drawable.player_play, R.drawable.delete_icon_white_48, R.drawable.new_48_white, R.drawable.sharethis_48_white};
        IconDialogAdapter adapter = new IconDialogAdapter(context, items, imageIds);
        // From Honeycomb on, both branches choose the dark device theme; below it, -1 makes the
        // builder run without a theme.
        final int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : -1; // -1: No theme
        AlertDialog.Builder builder = (theme > -1) ? new AlertDialog.Builder(context, theme) : new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.menu_choose_action_title)).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    openPlayerActivity(getSelectedPosition());
                } else if (item == 1) {
                    sendSelectedBroadcast(ActionCode.deleteAction);
                } else if (item == 2) {
                    sendSelectedBroadcast(ActionCode.renameAction);
                } else if (item == 3) {
                    sendSelectedBroadcast(ActionCode.sendAction);
                }
            }
        }).show();

        // Redraws the list so the row picked by the long press shows its option buttons.
        notifyDataSetChanged();
    }

    /**
     * Resets the bound play button, then stops and releases the player and clears the shared
     * playing flag; any exception is logged.
     */
    private void stopPlayback() {
        try {
            playButton.setBackgroundResource(R.drawable.player_play_state);

            if (player != null) {
                player.stop();
                player.release();
                player = null;

                playing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteItem() {
        Log.d("Inside playerDel", "OK");
        sendSelectedBroadcast(ActionCode.deleteAction);
    }

    private void editItem() {
        Log.d("Inside playerEdit", "OK");
        sendSelectedBroadcast(ActionCode.renameAction);
    }

    private void sendItem() {
        Log.d("Inside playerSend", "OK");
        sendSelectedBroadcast(ActionCode.sendAction);
    }

    /**
     * The lock covers only creating and starting the task. The scan runs later on a background
     * thread and replaces items when it completes.
     */
    public void loadFiles() {
        try {
            synchronized (loadLock) {
                Log.d("synchronized", loadLock);
                FileScanTask task = new FileScanTask(folder);
                task.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the index only; row colors change on the next getView pass.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Sends ActionCode.refreshAction with no extras; code and state are not put into the intent.
     */
    public void sendBroadcastAction(String code, boolean state) {
        Intent intent = new Intent(ActionCode.refreshAction);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Points the shared playback views at this holder's row. Touch start and touch stop both seek
     * to the bar's progress, and seekTo ignores them unless the player is playing.
     */
    public void bindPlayer(ViewHolder holder) {
        startTimeView = holder.startTimeView;
        progressBar = holder.progressBar;
        playButton = holder.playButton;

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only the action code travels, in positionExtra; the intent does not name the item to act on.
     */
    public void sendSelectedBroadcast(int actionCode) {
        Intent intent = new Intent(ActionCode.positionAction);
        intent.putExtra(ActionCode.positionExtra, actionCode);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the live list, not a copy; a later scan replaces it with a new list.
     */
    public List<Recording> getItems() {
        return items;
    }

    /**
     * Reposts itself every 1000 ms while the player plays. Example: 3725 s shows
     * "01:02:05" and 125 s shows "02:05". The hour field appears from 3600 s on.
     */
    public void updateProgress() {
        try {
            // One chain at a time: a new playback replaces the pending update.
            handler.removeCallbacks(progressUpdater);
            if ((player != null) && player.isPlaying()) {
                // Progress and max are both in milliseconds, since max came from getDuration.
                progressBar.setProgress(player.getCurrentPosition());
                currentPosition = player.getCurrentPosition();
                long elapsedTime = (currentPosition / 1000);
                String time;

                if (elapsedTime >= 60 * 60) {
                    time = String.format(Locale.US, timeFormat, (elapsedTime / 3600), (elapsedTime / 60) % 60, elapsedTime % 60);
                } else {
                    time = String.format(Locale.US, "%02d:%02d", (elapsedTime / 60) % 60, elapsedTime % 60);
                }

                startTimeView.setText(time);
                handler.postDelayed(progressUpdater, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists, so the play icon is left alone in that case.
     */
    public void releasePlayer() {
        if (player != null) {
            stopPlayback();
        }
    }


    /**
     * Counts come from this class's own items list rather than ArrayAdapter's storage, which is
     * never filled here.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Ids equal positions, so they shift whenever a rescan changes the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row only when no recycled view is given; a recycled row gets its ViewHolder back
     * from the tag. Every listener is set again on each call because a recycled row may now show a
     * different position, and each listener captures this call's position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Recording recording = items.get(position);
        View row = convertView;
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.row_player_layout, null);

            holder = new ViewHolder();
            holder.playButton = (ImageButton) row.findViewById(R.id.btn_listview_play);
            holder.rowLayout = (RelativeLayout) row.findViewById(R.id.row_of_list_file);
            holder.nameView = (TextView) row.findViewById(R.id.tv_file_name);
            holder.timeView = (TextView) row.findViewById(R.id.tv_time);
            holder.totalTimeView = (TextView) row.findViewById(R.id.tv_total_time);
            holder.sizeView = (TextView) row.findViewById(R.id.tv_kb);
            holder.progressBar = (SeekBar) row.findViewById(R.id.progressBar_player_player);
            holder.startTimeView = (TextView) row.findViewById(R.id.tv_player_start_time_play);
            holder.deleteButton = (ImageButton) row.findViewById(R.id.btn_player_delete);
            holder.sendButton = (ImageButton) row.findViewById(R.id.btn_player_send);
            holder.editButton = (ImageButton) row.findViewById(R.id.btn_player_edit);
            holder.optionLayout = (LinearLayout) row.findViewById(R.id.layout_row_option);
            holder.longPressArea = (RelativeLayout) row.findViewById(R.id.my_rl2);

            row.setTag(holder);

            try {
                // Extra keyed tags keep the play button and row layout reachable from the row
                // view; a failure here is only logged.
                row.setTag(R.id.btn_listview_play, holder.playButton);
                row.setTag(R.id.row_of_list_file, holder.rowLayout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final RelativeLayout rowLayout = holder.rowLayout;
        final LinearLayout optionLayout = holder.optionLayout;

        // A short tap on this area opens the full player at this row, while a tap elsewhere on the
        // row only selects it.
        holder.longPressArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayerActivity(position);
            }
        });


        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRow(rowLayout, position);
            }
        });

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static playing flag decides the toggle. While any row plays, tapping any
                // row's button stops that playback instead of starting this one.
                if (!playing) {
                    selectRow(rowLayout, position);
                    Recording item = items.get(position);

                    if (item != null) {
                        startPlayback(item, holder);
                        // player is null here when startPlayback failed, so the button keeps its
                        // play icon.
                        if (player != null) {
                            playing = true;
                            holder.playButton.setBackgroundResource(R.drawable.play_stop);
                        }
                    }
                } else {
                    stopPlayback();
                    playing = false;
                    holder.playButton.setBackgroundResource(R.drawable.player_play_state);
                }

                notifyDataSetChanged();
            }
        });

        holder.longPressArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (selectedRow != null) {
                    selectedRow.setBackgroundResource(R.color.transfer);
                }

                rowLayout.setBackgroundResource(R.color.dark_orange);
                selectedRow = rowLayout;
                selectedPosition = position;

                if ((selectedPosition != 0) && (firstRow != null)) {
                    firstRow.setBackgroundResource(R.color.transfer);
                }

                showActionDialog();

                // Consumes the event, so the click listener does not also open the player.
                return true;
            }
        });

        // Returns false, unlike the inner area's listener, so the row's click listener can still
        // fire when the press ends and select the same row again.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (selectedRow != null) {
                    selectedRow.setBackgroundResource(R.color.transfer);
                }

                rowLayout.setBackgroundResource(R.color.dark_orange);
                selectedRow = rowLayout;
                selectedPosition = position;

                if ((selectedPosition != 0) && (firstRow != null)) {
                    firstRow.setBackgroundResource(R.color.transfer);
                }

                showActionDialog();

                return false;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    deleteItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editItem();
            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendItem();
            }
        });

        // Remembers the view showing position 0 so that a later selection elsewhere can clear its
        // default highlight.
        if (position == 0) {
            firstRow = rowLayout;
        }

        if (rowLayout != null) {
            // Selection is repainted from selectedPosition on every bind, so a recycled view never
            // keeps another row's highlight or option buttons. firstRow is cleared first; when the
            // selected position is 0 it is this same view, and it is highlighted again right
            // after.
            if (selectedPosition == position) {
                if (firstRow != null) {
                    firstRow.setBackgroundResource(R.color.transfer);
                }

                rowLayout.setBackgroundResource(R.color.dark_orange);
                optionLayout.setVisibility(View.VISIBLE);
                selectedRow = rowLayout;
            } else {
                rowLayout.setBackgroundResource(R.color.transfer);
                optionLayout.setVisibility(View.GONE);
            }
        }

        String nameString = recording.getFile().getName();

        try {
            // A duration shows only once DurationLoadTask has set it and redrawn; the try keeps a
            // failure from stopping the rest of the row's binding.
            String durationString = items.get(position).getDurationText();
            holder.totalTimeView.setText(durationString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // java.sql.Date prints only the date, as year-month-day.
        Date fileDate = new Date(recording.getFile().lastModified());
        holder.timeView.setText(fileDate.toString());
        long sizeL = recording.getFile().length();
        // Adds one after whole-kilobyte division, so 2048 bytes shows 3KB, 500 bytes shows 1KB,
        // and an empty file shows 1KB.
        String fileSize = (sizeL > 0 ? recording.getFile().length() / 1024 + 1 : 1) + "KB";
        holder.sizeView.setText(fileSize);
        holder.nameView.setText(nameString);
        holder.playButton.setTag(position);

        return row;
    }

    /**
     * Serializes redraw requests on updateLock and logs any exception instead of passing it to the
     * caller.
     */
    @Override
    public void notifyDataSetChanged() {

        try {
            synchronized (updateLock) {
                super.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the views found in one inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageButton playButton;
        public RelativeLayout rowLayout;
        public RelativeLayout longPressArea;
        public TextView nameView;
        public TextView timeView;
        public TextView totalTimeView;
        public TextView sizeView;
        public LinearLayout optionLayout;
        public TextView startTimeView;
        public SeekBar progressBar;
        public ImageButton deleteButton;
        public ImageButton sendButton;
        public ImageButton editButton;
    }

    /**
     * Sort key holding a file and its modification time. It orders oldest first.
     */
    private class ModifiedTimeKey implements Comparable<ModifiedTimeKey> {
        public long lastModified;
        public File file;

        public ModifiedTimeKey(File file) {
            this.lastModified = file.lastModified();
            this.file = file;
        }

        /**
         * Compares instead of subtracting, so two long times can never overflow into the wrong
         * sign.
         */
        public int compareTo(ModifiedTimeKey other) {
            return this.lastModified < other.lastModified ?
                    -1 : this.lastModified == other.lastModified ? 0 : 1;
        }
    }

    /**
     * Fills in each recording's duration on a background thread, reusing one
     * MediaMetadataRetriever for all files, then redraws on the UI thread. Times are formatted as
     * in updateProgress: 59000 ms gives "00:59" and 3600000 ms gives "01:00:00".
     */
    class DurationLoadTask extends AsyncTask<Object, Void, String> {
        List<Recording> recordings;

        public DurationLoadTask(List<Recording> recordings) {
            this.recordings = recordings;
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // Each file has its own try, so one unreadable file, or a missing duration that
                // parseLong rejects, leaves only that file without a duration.
                for (int i = 0; i < recordings.size(); i++) {
                    try {
                        metadataRetriever.setDataSource(context, Uri.fromFile(recordings.get(i).getFile()));
                        // The duration metadata comes back as text in milliseconds.
                        long durationL = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        String durationString;
                        long elapsedTime = durationL / 1000;

                        if (elapsedTime >= 60 * 60) {
                            durationString = String.format(Locale.US, timeFormat, (elapsedTime / 3600), (elapsedTime / 60) % 60, elapsedTime % 60);
                        } else {
                            durationString = String.format(Locale.US, "%02d:%02d", (elapsedTime / 60) % 60, elapsedTime % 60);
                        }
                        recordings.get(i).setDuration(durationString);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // This is reached after the loop even when files fail, since each failure is
                // caught inside the loop.
                metadataRetriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs scanFiles off the UI thread and swaps in the result on the UI thread, where getView
     * reads items.
     */
    class FileScanTask extends AsyncTask<Object, Void, String> {
        File folder;
        /**
         * Starts as the current list, so if the scan throws, onPostExecute puts back the same
         * list.
         */
        List<Recording> scanned = items;

        public FileScanTask(File folder) {
            this.folder = folder;
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                // scanFiles reads and updates these fields, so they are cleared before each walk.
                selectionFound = false;
                count = 0;
                // Scans into a list of its own; the list being shown is replaced on the UI thread.
                scanned = scanFiles(folder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                items = scanned;
                // Sends only a refresh broadcast, as sendBroadcastAction ignores both arguments.
                sendBroadcastAction(ActionCode.listRefreshAction, false);
                notifyDataSetChanged();
                // Durations load after the rows are shown, written into the same Recording objects
                // that items holds.
                DurationLoadTask task = new DurationLoadTask(items);
                task.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
