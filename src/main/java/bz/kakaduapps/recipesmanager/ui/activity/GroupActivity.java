/*
 * Hosts the group list screen and acts as its listener. On first creation it shows the group
 * fragment. When a group is chosen, it opens the recipes screen, passing the group id and title as
 * extras. New groups are created by inserting a row through the content provider and are opened
 * right away. Every creation, including recreation after rotation, logs a content view event.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.ui.activity.base.BaseFragmentContentActivity;
import bz.kakaduapps.recipesmanager.ui.fragment.main.GroupFragment;
import bz.kakaduapps.recipesmanager.ui.fragment.main.RecipesFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnGroupFragmentListener;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class GroupActivity extends BaseFragmentContentActivity
        implements OnGroupFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation, because the fragment manager restores the fragment that already
        // exists.
        if (savedInstanceState == null) {
            onSwitchFragment(GroupFragment.newInstance(), false, false);
        }
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Groups List View"));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating anything, so no menu items are added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowRecipes(long groupId, String groupTitle) {
        Intent intent = new Intent(GroupActivity.this, RecipesActivity.class);
        // The title key comes from RecipeActivity and the id key from RecipesFragment.
        // RecipesActivity reads both of them back.
        intent.putExtra(RecipeActivity.KEY_TITLE_GROUP, groupTitle);
        intent.putExtra(RecipesFragment.KEY_GROUP_ID, groupId);
        startActivity(intent);
    }

    @Override
    public void onAddGroup(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("time_update", System.currentTimeMillis());
        // Marks the new row for later sync. time_update holds epoch milliseconds.
        values.put("to_sync", 1);

        Uri uri = getContentResolver().insert(CacheContentProvider.URI_GROUP, values);
        // A null uri or a last path segment that is not a number ends up in the catch, which shows
        // an error message instead of crashing.
        try {
            long groupId = Long.parseLong(uri.getLastPathSegment());
            onShowRecipes(groupId, title);
            // Notifying the group uri lets observers of the group list reload and show the new
            // group.
            getContentResolver().notifyChange(CacheContentProvider.URI_GROUP, null);
        } catch (Exception e) {
            Crouton.showText(this, getString(R.string.error_create_group), Style.ALERT);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
