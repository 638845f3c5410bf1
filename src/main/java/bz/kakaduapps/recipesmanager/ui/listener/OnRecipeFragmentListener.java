package bz.kakaduapps.recipesmanager.ui.listener;

import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;

/**
 * Host callbacks for showing, adding and editing recipes.
 */
public interface OnRecipeFragmentListener extends OnBaseFragmentListener {
    void onShowRecipe(RecipeEntity re, String title);

    void onAddNewRecipe(String title, long group_id, String group_title);

    void onEditRecipe(RecipeEntity re, String title);
}
