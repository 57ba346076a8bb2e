/*
 * Gathers the integer codes and broadcast strings that the main screen, the recordings list and
 * the list's activity use to talk to each other. The codes fall into separate groups (screen
 * states, list broadcasts, list actions), and a value only has meaning within its own group.
 */
package studio.dorvoza.recoder.voice.audio.util;

/**
 * Codes shared by the main screen, the recordings list and the broadcasts between them.
 */
public class ActionCode {
    // Screen states applied by MainActivity.updateUiForState.
    public static final int CODE_RECORD_INIT = 1;
    /**
     * The seven screen codes run from 1 to 7 with no repeats, so a new state needs a value not yet
     * used in this group.
     */
    public static final int CODE_RECORD_START = 2;
    public static final int CODE_RECORDING_STOP = 3;
    public static final int CODE_MEDIA_PLAYING = 4;
    public static final int CODE_MEDIA_STOPPED = 5;
    public static final int CODE_MENU_DELETE_FILE = 6;
    public static final int CODE_FILE_PATH_CHANGED = 7;

    // The last recording was renamed or deleted elsewhere; the extra holds the new path, empty
    // after a delete.
    public static final String ACTION_FILE_PATH_CHANGED = "studio.dorvoza.recoder.voice.audio.FILE_PATH_CHANGED";
    /**
     * Key of the extra in which ACTION_FILE_PATH_CHANGED carries the new path.
     */
    public static final String EXTRA_FILE_PATH = "file_path";

    // Broadcasts of the recordings list.
    public static final String refreshAction = "studio.dorvoza.recoder.voice.audio.REFRESH";
    public static final String positionAction = "studio.dorvoza.recoder.voice.audio.POSITION";
    public static final String positionExtra = "position_action";
    public static final String selectAction = "select";
    public static final String listRefreshAction = "list_refresh";

    // What the list leaves to its activity for the selected recording.
    public static final int deleteAction = 1;
    /**
     * These reuse 1 to 3 from the screen codes, so a value can only be read together with the
     * group it was sent as.
     */
    public static final int renameAction = 2;
    public static final int sendAction = 3;
}
