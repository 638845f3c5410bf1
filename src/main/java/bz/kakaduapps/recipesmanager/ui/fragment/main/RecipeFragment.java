/*
 * Shows one recipe as a grid, with its cooking time in a header, its comment in a footer, and its
 * ingredients and photos between them, each list filled by its own loader. The recipe entity comes
 * from the arguments on first creation and from saved state afterwards. initEntity copies the
 * entity's fields into this fragment, and initViews pushes them into the views and restarts both
 * loaders, so initViews can only run once onCreateView has looked up the text views. The toolbar
 * menu opens the recipe for editing, and a successful result replaces the entity and goes through
 * the same two calls again.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.loader.IngredientLoader;
import bz.kakaduapps.recipesmanager.core.loader.PhotoLoader;
import bz.kakaduapps.recipesmanager.ui.activity.ImageGallery;
import bz.kakaduapps.recipesmanager.ui.activity.RecipeActivity;
import bz.kakaduapps.recipesmanager.ui.adapter.IngredientAdapter;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class RecipeFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<IngredientEntity>>, View.OnClickListener, Toolbar.OnMenuItemClickListener, IngredientAdapter.OnItemClickListener {
    private TextView timeCookingTextView;
    private TextView commentTextView;
    private TextView commentTextViewTitle;

    private Toolbar toolbar;
    private IngredientAdapter adapter;
    /**
     * Stays empty when no entity is given, because initEntity only overwrites the cached fields
     * for a non-null entity.
     */
    private String recipeTitle = "";
    private long recipeId;
    private long recipeServerId;

    private RecipeEntity entity;

    private String groupTitle = "";

    private int recipeTime;
    private String recipeComment;

    /**
     * The entity is stored under "key_recipe", the same key that onSaveInstanceState writes and
     * onCreate reads back. The group title uses RecipesFragment's key.
     */
    public static RecipeFragment newInstance(RecipeEntity entity, String groupTitle) {
        RecipeFragment fragment = new RecipeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_recipe", entity);
        bundle.putString(RecipesFragment.KEY_GROUP_TITLE, groupTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The entity reference is stored even when it is null, but the cached fields are copied only
     * for a non-null entity, so a null entity keeps the previous values. The group title is
     * re-read from the arguments on every call.
     */
    private void initEntity(RecipeEntity entity) {
        this.entity = entity;
        if (entity != null) {
            groupTitle = getArguments().getString(RecipesFragment.KEY_GROUP_TITLE, "");
            recipeId = entity.getId();
            recipeServerId = entity.getServerId();
            recipeTitle = entity.getTitle();
            recipeComment = entity.getComment();
            recipeTime = entity.getTime();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecipeEntity entity;
        // On recreation the saved entity wins over the arguments, so a recipe replaced after an
        // edit survives a configuration change.
        if (savedInstanceState == null) {
            entity = getArguments().getParcelable("key_recipe");
        } else {
            entity = savedInstanceState.getParcelable("key_recipe");
        }
        initEntity(entity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recipe, container, false);
        if (baseListener != null) {
            baseListener.onSetTitle(groupTitle, recipeTitle);
        }

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // one grid column per 150dp of screen width
        int itemw = (int) (150 * metrics.density);
        int w = metrics.widthPixels;
        // Integer division drops the remainder. For example, with density 2.0, itemw is 300 px,
        // and a 1080 px wide screen gives 3 columns.
        int spanCount = w / itemw;
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        View footer = inflater.inflate(R.layout.view_footer_comment, recyclerView, false);
        View header = inflater.inflate(R.layout.view_header_time, recyclerView, false);
        // Header and footer are inflated against the RecyclerView without being attached, so they
        // get its layout params while the adapter decides where they go.
        adapter = new IngredientAdapter(header, footer, inflater);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setListener(this);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions the adapter reports as full take the whole row. Every other item takes
                // one column.
                return adapter.isFullItem(position) ? manager.getSpanCount() : 1;
            }
        });

        // Kept as fields so initViews can refresh the text after an edit without rebuilding the
        // adapter.
        commentTextView = (TextView) footer.findViewById(R.id.view_text_comment);
        timeCookingTextView = (TextView) header.findViewById(R.id.title_time_cooking);
        commentTextViewTitle = (TextView) footer.findViewById(R.id.view_comment_title);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        initToolbar(toolbar);

        initViews();
        return v;
    }

    private void initViews() {
        // For a null or empty comment, the title is hidden and the text is cleared, so a comment
        // removed by an edit does not stay on screen.
        if (!TextUtils.isEmpty(recipeComment)) {
            commentTextView.setText(recipeComment);
            commentTextViewTitle.setVisibility(View.VISIBLE);
        } else {
            commentTextViewTitle.setVisibility(View.GONE);
            commentTextView.setText("");
        }
        timeCookingTextView.setText(RecipeEntity.getTimeString(recipeTime));

        if (toolbar != null) {
            toolbar.setSubtitle(recipeTitle);
        }

        Bundle bundle = new Bundle();
        bundle.putLong("key_item_id", recipeId);
        bundle.putLong("key_item_server_id", recipeServerId);
        // restartLoader, not initLoader, so that after an edit both lists are reloaded for the
        // current recipe. Ids 41 and 51 keep the ingredient and photo loaders apart, and both get
        // the same bundle.
        getLoaderManager().restartLoader(41, bundle, this);
        getLoaderManager().restartLoader(51, bundle, loaderCallbacks);
    }

    private void initToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(this);
            toolbar.setTitle(getString(R.string.app_name));
            toolbar.setSubtitle(recipeTitle);
            toolbar.inflateMenu(R.menu.menu_edit);
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current entity, which after an edit is the one returned by the editor rather
        // than the original argument.
        outState.putParcelable("key_recipe", entity);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<List<IngredientEntity>> onCreateLoader(int id, Bundle args) {
        // Returns null when there are no args. initViews always supplies a bundle.
        IngredientLoader loader = null;
        if (args != null) {
            long currentId = args.getLong("key_item_id");
            loader = new IngredientLoader(getActivity(), currentId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<IngredientEntity>> loader, List<IngredientEntity> data) {
        if (adapter != null) {
            adapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<IngredientEntity>> loader) {
        if (adapter != null) {
            adapter.setData(null);
        }
    }


    /**
     * A separate callbacks object is needed because the fragment itself already implements the
     * callbacks for the ingredient list type.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<PhotoEntity>> loaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<PhotoEntity>>() {
        @Override
        public Loader<ArrayList<PhotoEntity>> onCreateLoader(int id, Bundle args) {
            PhotoLoader loader = null;
            if (args != null) {
                long currentId = args.getLong("key_item_id");
                // The server id comes from the field, not from the bundle, so it reflects the
                // entity at the moment the loader is created.
                loader = new PhotoLoader(getActivity(), currentId, recipeServerId);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<PhotoEntity>> loader, ArrayList<PhotoEntity> data) {
            if (adapter != null) {
                adapter.setDataPhoto(data);
            }
        }

        // Unlike the ingredient loader, a reset leaves the adapter's photos in place.
        @Override
        public void onLoaderReset(Loader<ArrayList<PhotoEntity>> loader) {

        }
    };

    @Override
    public void onClick(View v) {
        // Only registered as the toolbar navigation listener, so it acts as the back button.
        getActivity().onBackPressed();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The item id is not checked, so every entry in the toolbar menu opens the editor, with
        // editing enabled.
        Intent intent = new Intent(getActivity(), RecipeActivity.class);
        intent.putExtra(RecipeActivity.KEY_ITEM, entity);
        intent.putExtra(RecipeActivity.KEY_ITEM_CAN_EDIT, true);
        startActivityForResult(intent, REQUEST_CODE_EDIT_RECIPE);
        return true;
    }

    private static final int REQUEST_CODE_EDIT_RECIPE = 998;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EDIT_RECIPE) {
            // A cancelled edit or a result without data leaves the shown recipe unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                RecipeEntity entity = data.getParcelableExtra(RecipeActivity.KEY_ITEM);
                initEntity(entity);
                initViews();
            }
        }
    }

    @Override
    public void onItemPhotoClick(PhotoEntity entity, int position) {
        Intent intent = new Intent(getActivity(), ImageGallery.class);
        // The adapter's whole photo list and the tapped position are passed, so the gallery can
        // open at that photo.
        intent.putExtra("images", adapter.getDataPhoto());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * This screen reacts only to photo taps. The remaining adapter callbacks do nothing.
     */
    @Override
    public void onItemPhotoAddClick() {

    }

    @Override
    public void onItemIngredientClick(IngredientEntity entity) {

    }

    @Override
    public void onItemLongPhotoClick(PhotoEntity entity, View view, int position) {

    }

    @Override
    public void onItemLongIngredientClick(IngredientEntity entity, View view) {

    }
}
