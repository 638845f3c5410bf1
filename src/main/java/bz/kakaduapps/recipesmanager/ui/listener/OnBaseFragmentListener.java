/*
 * Callbacks a fragment uses to ask its host to go back, set the title and subtitle, or toggle a
 * progress indicator.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

public interface OnBaseFragmentListener {
    void onBackPressed();

    void onSetTitle(String title, String subTitle);

    void onShowProgress(boolean show);
}
