/*
 * Stand-in for the maker's promotion library service (com.banana.lib). There is no promotion
 * service here: it does nothing.
 */
package com.banana.lib;

import android.content.Context;

public class CoreService {
    public static void initPackageName(Context context) {
    }

    public static void initCallRecorderPackageName(Context context) {
    }
}
