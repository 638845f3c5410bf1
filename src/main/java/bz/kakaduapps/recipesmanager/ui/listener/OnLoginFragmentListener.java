package bz.kakaduapps.recipesmanager.ui.listener;

/**
 * Host callbacks for the login, registration and password reset screens.
 */
public interface OnLoginFragmentListener extends OnBaseFragmentListener {
    void onRegistration();

    void onEnterApp();

    void onEnterApp(boolean logout);

    void onEnterApp(String title);

    void onPasswordResetSuccess();

    void onPasswordReset();
}
