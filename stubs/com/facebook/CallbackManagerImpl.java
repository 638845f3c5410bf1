// Stand-in for the Facebook SDK's callback manager implementation (sign-in service, not
// available here): holds the login callback that LoginManager.registerCallback put on it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManagerImpl implements CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    CallbackManagerImpl() {
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
