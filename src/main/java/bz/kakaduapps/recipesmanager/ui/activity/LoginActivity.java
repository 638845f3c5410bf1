/*
 * Runs the login flow for a caller that expects a result. It clears the saved login, then shows
 * either login or registration depending on the restart extra. It switches among the login,
 * registration and password reset fragments as they call back. It finishes with RESULT_OK and
 * extras telling the caller whether the user skipped or signed in, and whether to start an initial
 * sync.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.ui.activity.base.BaseFragmentContentActivity;
import bz.kakaduapps.recipesmanager.ui.fragment.login.LoginFragment;
import bz.kakaduapps.recipesmanager.ui.fragment.login.PasswordResetFragment;
import bz.kakaduapps.recipesmanager.ui.fragment.login.RegistrationFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnLoginFragmentListener;

public class LoginActivity extends BaseFragmentContentActivity
        implements OnLoginFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that leaving without any callback reports cancellation.
        setResult(Activity.RESULT_CANCELED);
        boolean restart = getIntent().getBooleanExtra("restart", false);

        // Clears any stored login before the user signs in again.
        SpHelper.saveUserLogin(this, null);

        if (!restart)
            onSwitchFragment(LoginFragment.newInstance(), false, false);
        else
            onSwitchFragment(RegistrationFragment.newInstance(), false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onEnterApp(String token) {
        SpHelper.saveUserLogin(this, token);
        Intent intent = new Intent();
        // sync_init is sent only on this token path, not on the skip path.
        intent.putExtra("skip", false);
        intent.putExtra("sync_init", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onEnterApp(boolean skip) {
        // A false value does nothing, and the activity stays open.
        if (skip) {
            SpHelper.saveUserLogin(this, null, skip);
            Intent intent = new Intent();
            intent.putExtra("skip", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onEnterApp() {
        // If the back stack is not empty, popping returns to the fragment below. Only when the
        // stack is empty is a new login fragment switched in.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            onSwitchFragment(LoginFragment.newInstance(), true, true);
    }

    @Override
    public void onPasswordResetSuccess() {
        // Finishes this screen, then starts the splash screen with restart set. restart is the
        // same extra key this activity reads in onCreate.
        Toast.makeText(this, getText(R.string.password_reset_alert), Toast.LENGTH_LONG).show();
        finish();

        Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
        intent.putExtra("restart", true);
        startActivity(intent);
    }

    @Override
    public void onRegistration() {
        // Same back-stack rule as onEnterApp(), but for the registration fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            onSwitchFragment(RegistrationFragment.newInstance(), true, true);
    }

    @Override
    public void onPasswordReset() {
        // Unlike the two methods above, this is not either/or: the reset fragment is switched in
        // whether or not something was popped.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        onSwitchFragment(PasswordResetFragment.newInstance(), true, true);
    }

    @Override
    public void onClick(View v) {
        // With an empty back stack, the click does nothing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
    }
}
