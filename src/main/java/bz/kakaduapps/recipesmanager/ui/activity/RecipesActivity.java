/*
 * Hosts the recipe list for one group and opens RecipeActivity from it. Viewing a recipe passes
 * can-edit false, while editing and adding pass true. The group id and title arrive as extras and
 * are handed to the list fragment on first creation. A new recipe is built locally with the typed
 * title and the current group, then opened straight in the editor.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.ui.activity.base.BaseFragmentContentActivity;
import bz.kakaduapps.recipesmanager.ui.fragment.main.RecipesFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnRecipeFragmentListener;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

public class RecipesActivity extends BaseFragmentContentActivity
        implements OnRecipeFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing group id falls back to -1.
            onSwitchFragment(RecipesFragment.newInstance(intent.getLongExtra(RecipesFragment.KEY_GROUP_ID, -1)
                    , intent.getStringExtra(RecipeActivity.KEY_TITLE_GROUP))
                    , false, false);
        }
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Recipes List View"));
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditRecipe(RecipeEntity recipeEntity, String groupTitle) {
        showRecipe(recipeEntity, true, groupTitle);
    }

    /**
     * All three callbacks go through this method, so every recipe screen gets the same extras: the
     * recipe under KEY_ITEM, the group title, and the edit flag.
     */
    private void showRecipe(RecipeEntity recipeEntity, boolean canEdit, String groupTitle) {
        Intent intent = new Intent(this, RecipeActivity.class);
        intent.putExtra(RecipeActivity.KEY_ITEM, recipeEntity);

        intent.putExtra(RecipeActivity.KEY_TITLE_GROUP, groupTitle);
        intent.putExtra(RecipeActivity.KEY_ITEM_CAN_EDIT, canEdit);
        // Started with startActivity rather than for a result, so any result RecipeActivity sets
        // is not delivered here.
        startActivity(intent);
    }

    @Override
    public void onShowRecipe(RecipeEntity recipeEntity, String groupTitle) {
        showRecipe(recipeEntity, false, groupTitle);
    }

    @Override
    public void onAddNewRecipe(String title, long groupId, String groupTitle) {
        // The entity is only built here and not stored anywhere before the editor opens. Its title
        // is the one typed and its group is the current group.
        RecipeEntity entity = new RecipeEntity(-1, 0, title, "", groupId);
        showRecipe(entity, true, groupTitle);
    }
}
