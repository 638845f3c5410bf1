/*
 * Lists the recipes of one group, sorted by title, from the cache content provider's recipe table,
 * leaving out rows marked for deletion. The group id and title come from the arguments. A cursor
 * loader keyed by the group id feeds the adapter. Taps become calls on the listener inherited from
 * the base fragment: a tap shows a recipe, a long tap opens a popup to edit, show or delete it,
 * and the add button asks for a new recipe in this group. Deleting only marks the row, notifies
 * observers and starts a sync.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.ui.adapter.RecipeAdapter;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseRecipeFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public class RecipesFragment
        extends BaseRecipeFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, RecipeAdapter.OnItemClickListener {
    public static final String KEY_GROUP_ID = "key_group_id";
    /**
     * Also read by RecipeFragment to get the group title from its own arguments.
     */
    public static final String KEY_GROUP_TITLE = "key_group_title";
    private RecipeAdapter adapter;
    private long groupId;
    private String groupTitle;

    public static RecipesFragment newInstance(long groupId, String groupTitle) {
        RecipesFragment fragment = new RecipesFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_GROUP_ID, groupId);
        bundle.putString(KEY_GROUP_TITLE, groupTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments on every creation. These survive recreation, so no saved state
        // is needed.
        groupId = getArguments().getLong(KEY_GROUP_ID);
        groupTitle = getArguments().getString(KEY_GROUP_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recipes, container, false);
        if (baseListener != null) {
            baseListener.onSetTitle(getString(R.string.app_name), groupTitle);
        }
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        View header = inflater.inflate(R.layout.view_header_recipes, recyclerView, false);

        v.findViewById(R.id.btn_add_group).setOnClickListener(this);

        // Only a header is shown. The footer is null.
        adapter = new RecipeAdapter(header, null, inflater);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_GROUP_ID, groupId);
        // initLoader keeps an existing loader with id 31 and its data across recreation instead of
        // querying again.
        getLoaderManager().initLoader(31, bundle, this);
        v.findViewById(R.id.btn_add_group).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Asks for a new recipe with an empty first argument, plus this group's id and title.
            listener.onAddNewRecipe("", groupId, groupTitle);
        }
    }

    private void showPopupMenu(View v, final RecipeEntity entity) {
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.menu_item, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // All three actions, delete included, are skipped when no listener is attached,
                // while the click still counts as handled.
                if (listener != null) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            listener.onEditRecipe(entity, groupTitle);
                            break;
                        case R.id.action_show:
                            listener.onShowRecipe(entity, groupTitle);
                            break;
                        case R.id.action_delete:
                            deleteRecipe(entity);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void deleteRecipe(final RecipeEntity entity) {
        new MaterialDialog.Builder(getActivity())
                .content(String.format(getString(R.string.delete_recipe), entity.getTitle()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // Deletion is a mark, not a removal: to_delete makes the loader's
                        // "to_delete =0" filter hide the row, and to_sync flags it for the sync
                        // service. time_update is set 1,000,000 ms (about 16.7 minutes) past the
                        // current time.
                        ContentValues values = new ContentValues();
                        values.put("to_delete", 1);
                        values.put("to_sync", 1);
                        values.put("time_update", System.currentTimeMillis() + 1000000);

                        getActivity().getContentResolver().update(CacheContentProvider.URI_RECIPE, values, "_id=?", new String[]{String.valueOf(entity.getId())});
                        // Both the group and recipe URIs are notified, so observers of either one
                        // are told of the change.
                        getActivity().getContentResolver().notifyChange(CacheContentProvider.URI_GROUP, null);
                        getActivity().getContentResolver().notifyChange(CacheContentProvider.URI_RECIPE, null);
                        // The sync starts only after the local row has been updated and observers
                        // notified.
                        SyncIntentService.startActionSync(getActivity());
                    }
                })
                .positiveText(R.string.action_delete)
                .negativeText(R.string.btn_cancel)
                .show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (args != null) {
            long groupId = args.getLong(KEY_GROUP_ID);
            // The group id is bound to the placeholder as a string, and rows come back ordered by
            // title.
            loader = new CursorLoader(getActivity(), CacheContentProvider.URI_RECIPE, null, "group_id =? AND to_delete =0", new String[]{String.valueOf(groupId)}, "title");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.setCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the adapter's cursor when the loader resets, so it no longer reads from a
            // cursor the loader is releasing.
            adapter.setCursor(null);
        }
    }

    @Override
    public void onItemClick(int position) {
        if (listener != null) {
            RecipeEntity entity = adapter.getItemRecipe(position);
            // Positions for which getItemRecipe returns null are ignored.
            if (entity != null) {
                listener.onShowRecipe(entity, groupTitle);
            }
        }
    }

    @Override
    public void onItemLongClick(int position, View view) {
        if (listener != null) {
            RecipeEntity entity = adapter.getItemRecipe(position);
            if (entity != null) {
                // The popup is anchored to the long-pressed row view and acts on the entity read
                // at that moment.
                showPopupMenu(view, entity);
            }
        }
    }
}
