// Stand-in for the Facebook SDK's LoginManager (sign-in service, not available here):
// no Facebook account can sign in here, so a login request is answered with onCancel.
// A successful login reaches the registered callback only through deliverLoginResultForTest,
// which a test calls itself; the app's code never calls it.
package com.facebook.login;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";
    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * The manager of the latest registerCallback call. Held weakly: the screen that made it owns
     * it, and a finished screen must not be kept alive by this singleton.
     */
    private WeakReference<CallbackManagerImpl> lastManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // A manager not made by CallbackManager.Factory fails here with ClassCastException, where
        // the Facebook SDK throws FacebookException.
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.setLoginCallback(callback);
        lastManager = new WeakReference<>(manager);
    }

    /** No Facebook account can sign in here: the registered callback gets onCancel at once. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions + ": Facebook sign-in is not available, cancelled");
        FacebookCallback<LoginResult> callback = registeredCallback();
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Test hook, never called by the app: hands the latest registered callback a successful
     * login with the test's own result. Returns false when no callback is registered.
     */
    public boolean deliverLoginResultForTest(LoginResult result) {
        FacebookCallback<LoginResult> callback = registeredCallback();
        if (callback == null) {
            return false;
        }
        callback.onSuccess(result);
        return true;
    }

    private FacebookCallback<LoginResult> registeredCallback() {
        CallbackManagerImpl manager = lastManager == null ? null : lastManager.get();
        return manager == null ? null : manager.getLoginCallback();
    }
}
