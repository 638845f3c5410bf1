// Stand-in for Crashlytics Answers' ContentViewEvent (analytics service, not served by any
// registry): holds the content name for the log.
package com.crashlytics.android.answers;

public class ContentViewEvent {

    private String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    @Override
    public String toString() {
        return "ContentViewEvent{contentName=" + contentName + "}";
    }
}
