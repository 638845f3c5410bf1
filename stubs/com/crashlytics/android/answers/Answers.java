// Stand-in for Crashlytics Answers (analytics service, not served by any registry):
// the log* calls write the event to the log instead of sending it.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "logContentView (not sent): " + event);
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, "logLogin (not sent): " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, "logSignUp (not sent): " + event);
    }
}
