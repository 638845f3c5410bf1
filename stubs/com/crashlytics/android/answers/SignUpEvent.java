// Stand-in for Crashlytics Answers' SignUpEvent (analytics service, not served by any registry):
// holds the method and success flag for the log.
package com.crashlytics.android.answers;

public class SignUpEvent {

    private String method;
    private boolean success;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent{method=" + method + ", success=" + success + "}";
    }
}
