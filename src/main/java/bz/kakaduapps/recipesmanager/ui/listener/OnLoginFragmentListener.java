/*
 * Host callbacks for registration, password reset and its success, and entering the app. There are
 * three entry overloads: no argument, a skip flag, or a token.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

public interface OnLoginFragmentListener extends OnBaseFragmentListener {
    void onRegistration();

    void onEnterApp();

    void onEnterApp(boolean skip);

    void onEnterApp(String token);

    void onPasswordResetSuccess();

    void onPasswordReset();
}
