// Stand-in for Crashlytics (crash-report service, not served by any registry):
// logException writes the throwable to the log instead of sending a report.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.d(TAG, "logException (not sent)", throwable);
    }
}
