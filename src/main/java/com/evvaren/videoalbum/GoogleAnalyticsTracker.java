package com.evvaren.videoalbum;

import android.content.Context;
import android.util.Log;

/**
 * Screen and event tracking. The analytics service can't be had here, so each screen and event
 * is written to the log instead of being sent.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    public static void trackScreen(Context context, String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " " + action + " " + label);
    }
}
