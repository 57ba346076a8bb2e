/*
 * Static helpers that rename a file within one folder and turn a count of seconds into clock text.
 */
package studio.dorvoza.recoder.voice.audio.util;

import java.io.File;
import java.util.Locale;

public class FileUtil {

    /**
     * Renames folder + oldName to folder + newName; both names start with "/". True when renamed.
     */
    public static boolean renameFile(String folder, String oldName, String newName) {
        // No separator is added between folder and name, so a name without the leading "/" would
        // be joined onto the folder's last part. The result is false when File.renameTo fails.
        return new File(folder + oldName).renameTo(new File(folder + newName));
    }

    /**
     * Example: 125 shows "02:05" and 3725 shows "1:02:05".
     */
    public static String formatTime(long seconds) {
        // Below an hour the hours are left out, so 3599 gives "59:59".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
