/*
 * Lists the recordings folder through FileListAdapter and carries out what the adapter asks for
 * through two local broadcasts: an action on the selected row, or a redraw. A delete or rename
 * reloads the adapter. When the affected file is RecorderService's current path, the new path
 * (empty after a delete) is broadcast as ACTION_FILE_PATH_CHANGED. Receivers live from onCreate to
 * onDestroy, where the adapter's player is also released.
 */
package studio.dorvoza.recoder.voice.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import java.io.File;

import studio.dorvoza.recoder.voice.audio.adapter.FileListAdapter;
import studio.dorvoza.recoder.voice.audio.util.ActionCode;
import studio.dorvoza.recoder.voice.audio.util.FileUtil;

/**
 * The recordings list. Delete, rename and send of the selected recording are left to it by the
 * adapter through ActionCode.positionAction.
 */
public class PlayerActivity extends Activity {
    private FileListAdapter adapter;
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The selection can point past the list after a reload shrank it; such requests are
            // dropped.
            if (adapter.getSelectedPosition() >= adapter.getItems().size()) {
                return;
            }
            File file = adapter.getItems().get(adapter.getSelectedPosition()).getFile();
            // The action code arrives in positionExtra.
            int action = intent.getIntExtra(ActionCode.positionExtra, 0);
            if (action == ActionCode.deleteAction) {
                showDeleteDialog(file);
            } else if (action == ActionCode.renameAction) {
                showRenameDialog(file);
            } else if (action == ActionCode.sendAction) {
                Intent share = new Intent(Intent.ACTION_SEND);
                // An empty recipient list; the chooser lets the user pick any app that accepts the
                // stream.
                share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getPath()));
                share.setType("audio/mpeg");
                startActivity(Intent.createChooser(share, "Share file "));
            }
        }
    };
    // The adapter asks for a redraw after a tap on a row or a load, so that the row buttons follow
    // the selection.
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Lists the same folder Recorder writes into.
        adapter = new FileListAdapter(this, this, new File(SoundRecorderPreferenceActivity.getFolderPath(this)), null);
        ((ListView) findViewById(R.id.list_files)).setAdapter(adapter);
        LocalBroadcastManager.getInstance(this).registerReceiver(positionReceiver, new IntentFilter(ActionCode.positionAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(ActionCode.refreshAction));
    }

    @Override
    protected void onDestroy() {
        adapter.releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(positionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /** When the main screen's last recording moved or went, the main screen follows. */
    private void fileChanged(File file, String newPath) {
        // The list's path and the stored path are both built from getFolderPath plus the name, so
        // equal files give equal strings.
        if (file.getPath().equals(RecorderService.getFilePath())) {
            Intent intent = new Intent(ActionCode.ACTION_FILE_PATH_CHANGED);
            intent.putExtra(ActionCode.EXTRA_FILE_PATH, newPath);
            // An empty path after a delete, the new full path after a rename.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Reloaded either way, since the folder contents changed.
        adapter.loadFiles();
    }

    private void showDeleteDialog(final File file) {
        new AlertDialog.Builder(this).setTitle(R.string.delete_file_title)
                .setMessage(getString(R.string.delete_file_message) + " " + file.getName())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A failed delete changes nothing and refreshes nothing.
                        if (file.delete()) {
                            fileChanged(file, "");
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void showRenameDialog(final File file) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_rename_file);
        final String name = file.getName();
        // The extension keeps its dot and is put back on rename: rec1.mp3 splits into rec1 and
        // .mp3.
        final String extension = name.substring(name.lastIndexOf("."));
        final EditText editText = (EditText) dialog.findViewById(R.id.edt_file_name);
        editText.setText(name.substring(0, name.lastIndexOf(".")));
        TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_cancel);
        okButton.setText(android.R.string.ok);
        cancelButton.setText(android.R.string.cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the base name is edited; the leading slash joins it to file.getParent(), as
                // in <folder>/rec2.mp3.
                String newName = "/" + editText.getText().toString() + extension;
                // An empty base name leaves the dialog open.
                if (editText.getText().length() == 0) {
                    return;
                }
                // An unchanged name closes the dialog without touching the file.
                if (newName.equals("/" + name)) {
                    dialog.dismiss();
                    return;
                }
                // An existing target keeps the dialog open with a warning and nothing is
                // overwritten.
                if (new File(file.getParent() + newName).exists()) {
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.title_warning)
                            .setMessage(R.string.title_warning_file_exist)
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                // renameFile gets the folder plus the old and new names, each with a leading
                // slash.
                if (FileUtil.renameFile(file.getParent(), "/" + name, newName)) {
                    fileChanged(file, file.getParent() + newName);
                }
                // Closes even when the rename failed, without reloading the list.
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
