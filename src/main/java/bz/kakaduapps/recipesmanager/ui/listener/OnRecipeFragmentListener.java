/*
 * Host callbacks to show, edit or add a recipe. Each passes the group title along, and adding also
 * takes the new recipe's title and group id.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;

public interface OnRecipeFragmentListener extends OnBaseFragmentListener {
    void onShowRecipe(RecipeEntity recipeEntity, String groupTitle);

    void onAddNewRecipe(String title, long groupId, String groupTitle);

    void onEditRecipe(RecipeEntity recipeEntity, String groupTitle);
}
