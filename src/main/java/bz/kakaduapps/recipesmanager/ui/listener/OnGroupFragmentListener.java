/*
 * Host callbacks to add a group by title or to open a group's recipes by its id and title.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

public interface OnGroupFragmentListener extends OnBaseFragmentListener {
    void onAddGroup(String title);

    void onShowRecipes(long groupId, String groupTitle);
}
