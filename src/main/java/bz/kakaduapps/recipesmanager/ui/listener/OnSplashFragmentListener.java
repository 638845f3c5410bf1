/*
 * SplashFragment calls this when its title animation ends. Its signature matches onEnterApp() in
 * the login listener, so one method serves both.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

public interface OnSplashFragmentListener extends OnBaseFragmentListener {
    void onEnterApp();
}
