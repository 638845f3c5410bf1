/*
 * Starts the app and routes between its first screens. On a fresh start it shows the splash
 * fragment; when the splash calls onEnterApp, a saved login swaps in the main menu, and without
 * one LoginActivity is opened for a result. A successful login also swaps in the main menu and may
 * start the initial sync, while any other result finishes the activity. The main menu's callbacks
 * open the groups, show the version in a dialog, or log out, which hands the current token to a
 * server logout, clears the stored user data and asks for a login again.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bz.kakaduapps.recipesmanager.BuildConfig;
import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.ui.activity.base.BaseFragmentContentActivity;
import bz.kakaduapps.recipesmanager.ui.fragment.main.MainFragment;
import bz.kakaduapps.recipesmanager.ui.fragment.splash.SplashFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnMainFragmentListener;
import bz.kakaduapps.recipesmanager.ui.listener.OnSplashFragmentListener;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Launcher: plays the splash, then shows the main menu for an entered user or asks for a login.
 */
public class SplashActivity extends BaseFragmentContentActivity
        implements OnSplashFragmentListener, OnMainFragmentListener {

    /**
     * Used by both onEnterApp and onLogout, so onActivityResult treats the first login and a login
     * after logout the same way.
     */
    private static final int REQUEST_LOGIN = 1;

    @Override
    protected int onSetContentViewRes() {
        return R.layout.activity_splash_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the fragment it had from its saved state, so the splash is
        // added only on a fresh start and never stacked twice.
        if (savedInstanceState == null) {
            onSwitchFragment(SplashFragment.newInstance(), false, false);
        }
    }

    @Override
    public void onEnterApp() {
        if (SpHelper.isUserLogin(this)) {
            onSwitchFragment(MainFragment.newInstance(), false, true);
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            // A cancelled login leaves the app.
            if (resultCode != Activity.RESULT_OK) {
                finish();
                return;
            }
            onSwitchFragment(MainFragment.newInstance(), false, true);
            // The extra defaults to false, so a result with no data, or with data lacking
            // sync_init, skips the initial sync.
            if (data != null && data.getBooleanExtra("sync_init", false)) {
                SyncIntentService.startActionInitSync(this);
            }
        }
    }

    @Override
    public void onShowGroups() {
        startActivity(new Intent(this, GroupActivity.class));
    }

    @Override
    public void onShowAbout() {
        new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .content(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
                .positiveText("OK")
                .show();
    }

    @Override
    public void onLogout() {
        // The token is read before SpHelper.clear, because after clearing the stored token is gone
        // and the logout would have nothing to send.
        SyncIntentService.startActionLogout(this, SpHelper.getUserToken(this));
        SpHelper.clear(this);
        // Logging out reuses REQUEST_LOGIN, so cancelling this login finishes the app exactly as
        // it does on first start.
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    @Override
    public void onClick(View v) {
        // The splash layout has no toolbar, so there is no navigation click to handle.
    }
}
