/*
 * Stand-in for the maker's promotion and rating library (com.banana.lib). There is no promotion
 * or rating service here: only the store page opens.
 */
package com.banana.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppSelfLib {

    /** Opens this app's store page. */
    public static void openGooglePlayNewApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public static void showRateActivityNewStyleHighScore(Context context, int minScore, String email, String appName) {
    }
}
