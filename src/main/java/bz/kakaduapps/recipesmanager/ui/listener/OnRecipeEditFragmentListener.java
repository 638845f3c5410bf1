/*
 * Host callback that receives the recipe entity to save, alongside the base back, title and
 * progress callbacks.
 */
package bz.kakaduapps.recipesmanager.ui.listener;

import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;

public interface OnRecipeEditFragmentListener extends OnBaseFragmentListener {
    void onSaveRecipe(RecipeEntity recipeEntity);
}
