/*
 * Shows one recipe passed in the intent, either read-only or in an edit fragment, depending on the
 * can-edit extra. It reports saves back to whoever started it. The result starts as
 * RESULT_CANCELED and becomes RESULT_OK, carrying the saved recipe, when the edit fragment calls
 * onSaveRecipe.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.ui.activity.base.BaseFragmentContentActivity;
import bz.kakaduapps.recipesmanager.ui.fragment.main.RecipeEditFragment;
import bz.kakaduapps.recipesmanager.ui.fragment.main.RecipeFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnRecipeEditFragmentListener;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

public class RecipeActivity extends BaseFragmentContentActivity implements OnRecipeEditFragmentListener {


    /**
     * This activity reads KEY_ITEM, KEY_ITEM_CAN_EDIT and KEY_TITLE_GROUP. KEY_TITLE_GROUP is also
     * used by GroupActivity and RecipesActivity to pass the group title along.
     */
    public static final String
            KEY_ITEM = "key_recipe",
            KEY_ITEM_ID = "key_item_id",
            KEY_ITEM_SERVER_ID = "key_item_server_id",
            KEY_ITEM_CAN_EDIT = "key_recipe_can_edit",
            KEY_ID = "key_recipe_id",

            KEY_TITLE = "key_recipe_title",
            KEY_COMMENT = "key_recipe_comment",
            KEY_TIME = "key_recipe_time",
    KEY_TITLE_GROUP = "key_group_title";

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected int onSetContentViewRes() {
        return R.layout.activity_splash_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        // On recreation the fragment manager restores the fragment already shown, so nothing new
        // is switched in.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            RecipeEntity item = intent.getParcelableExtra(KEY_ITEM);
            // When there is no recipe extra, no fragment is shown at all.
            if (item != null) {
                String groupTitle = intent.getStringExtra(KEY_TITLE_GROUP);
                // Defaults to read-only when the flag is absent.
                if (intent.getBooleanExtra(KEY_ITEM_CAN_EDIT, false)) {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Recipe Edit"));
                    onSwitchFragment(RecipeEditFragment
                            .newInstance(item, groupTitle), false, false);
                } else {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Recipe View"));
                    onSwitchFragment(RecipeFragment.newInstance(item, groupTitle), false, false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveRecipe(RecipeEntity item) {
        Intent intent = new Intent();
        intent.putExtra(KEY_ITEM, item);
        // The activity is not finished here. A later save overwrites this result, and the caller
        // receives whichever result is set when the activity closes.
        setResult(Activity.RESULT_OK, intent);
    }
}
