/*
 * Checks and requests the microphone, storage and phone-state permissions as one fixed set.
 * REQUEST_CODE marks the request so that the activity can recognise it in its result callback.
 */
package studio.dorvoza.recoder.voice.audio.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {
    public static final int REQUEST_CODE = 9978;

    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    public static boolean hasPermissions(Context context) {
        // Before API 23 these permissions are granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : PERMISSIONS) {
            // The check returns false at the first permission that is missing, so all four must be
            // granted for a true result.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity) {
        // Below API 23 nothing is asked, and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
        }
    }
}
