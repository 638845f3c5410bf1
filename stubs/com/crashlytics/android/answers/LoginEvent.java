// Stand-in for Crashlytics Answers' LoginEvent (analytics service, not served by any registry):
// holds the method and success flag for the log.
package com.crashlytics.android.answers;

public class LoginEvent {

    private String method;
    private boolean success;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent{method=" + method + ", success=" + success + "}";
    }
}
