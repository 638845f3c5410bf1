/*
 * Host callbacks to log out, open the groups screen or show the about screen, plus the base
 * callbacks.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

public interface OnMainFragmentListener extends OnBaseFragmentListener {
    void onLogout();

    void onShowGroups();

    void onShowAbout();
}
