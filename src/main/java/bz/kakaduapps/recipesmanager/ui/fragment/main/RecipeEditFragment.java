/*
 * Lets the user create or edit a recipe (name, cooking time, comment, ingredients and photos) and
 * writes it to the local cache content provider. onCreate takes the recipe from the arguments or
 * from saved state. onCreateView builds a grid RecyclerView whose IngredientAdapter carries a
 * header (name, time slider, add button), ingredient and photo items and a comment footer, and
 * starts two loaders that fill it. Dialogs and popup menus change only the adapter's lists, except
 * ingredient deletion, which also deletes its row at once; everything else is written when
 * saveRecipe runs from the save button or toolbar menu, which then starts the photo copy and sync
 * services and leaves the screen. Photos come from a camera/gallery chooser whose camera output
 * uri is kept across recreation.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;
import bz.kakaduapps.recipesmanager.core.loader.IngredientLoader;
import bz.kakaduapps.recipesmanager.core.loader.PhotoLoader;
import bz.kakaduapps.recipesmanager.core.server.PhotoIntentService;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.core.utils.Utils;
import bz.kakaduapps.recipesmanager.ui.activity.ImageGallery;
import bz.kakaduapps.recipesmanager.ui.adapter.IngredientAdapter;
import bz.kakaduapps.recipesmanager.ui.adapter.IngredientSuggestAdapter;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnRecipeEditFragmentListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.gc.materialdesign.views.Slider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Implements several listener interfaces itself, so `this` serves as click listener for the save
 * button, the add-ingredient button and toolbar navigation, and also as slider listener, toolbar
 * menu listener, adapter item listener and ingredient loader callbacks.
 */
public class RecipeEditFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<IngredientEntity>>, Slider.OnValueChangedListener,
        Toolbar.OnMenuItemClickListener, IngredientAdapter.OnItemClickListener {

    /**
     * Equals TIME_MAX_VALUE / TIME_STEP_VALUE (360 / 5 = 72), the number of steps on the
     * cooking-time slider.
     */
    public static final int TIME_STEP_COUNT = 72;

    /**
     * Upper bound of the stored cooking time; dividing it by TIME_STEP_VALUE gives the slider
     * maximum set in onCreateView.
     */
    public static final int TIME_MAX_VALUE = 360;

    /**
     * Size of one slider step: the stored time is the slider value times 5, and loading divides by
     * 5 with integer division, so a stored 47 shows as step 9 and is saved back as 45.
     */
    public static final int TIME_STEP_VALUE = 5;

    /**
     * First of four sentinel counts. The value formatter shows indices 0 to 3 as "1/4", "1/3",
     * "1/2" and "2/3" by index alone, without reading these numbers; being negative and ascending,
     * the four sentinels keep the values list sorted.
     */
    public static final float MAGIC_NUMBER_1_4 = -1014;

    public static final float MAGIC_NUMBER_1_3 = -1013;

    public static final float MAGIC_NUMBER_1_2 = -1012;

    public static final float MAGIC_NUMBER_2_3 = -1011;

    /**
     * Selectable ingredient counts, indexed by the value picker and kept in ascending order: 4
     * sentinels, then 0.5 to 9.5 in halves (19), 10 to 100 by 5 (19), 110 to 500 by 10 (40) and
     * 550 to 2000 by 50 (30). That makes 112 entries at indices 0 to 111, and picker index i saves
     * values.get(i) as the count.
     */
    private static List<Float> values = new ArrayList<>();

    static {

        values.add(MAGIC_NUMBER_1_4);
        values.add(MAGIC_NUMBER_1_3);
        values.add(MAGIC_NUMBER_1_2);
        values.add(MAGIC_NUMBER_2_3);
        for (int i = 1; i <= 19; i++) {
            // Dividing by 2.0f keeps the half steps; integer division would turn 1 / 2 into 0.
            values.add((i / 2.0f));
        }
        for (int i = 2; i <= 20; i++) {
            values.add((float) (i * 5));
        }
        for (int i = 11; i <= 50; i++) {
            values.add((float) (i * 10));
        }
        for (int i = 11; i <= 40; i++) {
            values.add((float) (i * 50));
        }

    }

    /**
     * Set in onAttach from the host activity and cleared in onDetach; saveRecipe reports the saved
     * recipe through it.
     */
    protected OnRecipeEditFragmentListener listener;
    /**
     * The recipe being edited. It is read from the arguments on first creation and from saved
     * state afterwards, changed in place by the slider and by saveRecipe, and given its new id by
     * saveRecipe after an insert.
     */
    private RecipeEntity entity;
    private Toolbar toolbar;
    /**
     * Shown as the toolbar title; it is empty text when the argument is missing.
     */
    private String groupTitle;
    /**
     * File uri the camera is told to write to. openImageIntent sets it, onSaveInstanceState saves
     * it and onCreate reads it back, so a capture result still finds its file if the fragment was
     * recreated while the camera was open.
     */
    Uri uri;

    private EditText nameEditTextView;
    private EditText commentEditTextView;
    private TextView timeCookingTextView;
    private Slider timeSeekBar;
    /**
     * Created only in onCreateView when entity is non-null; the loader callbacks and
     * onActivityResult check it for null, while saveRecipe and the dialogs use it directly.
     */
    private IngredientAdapter adapter;
    /**
     * Replaced by a new suggest adapter each time the ingredient dialog opens.
     */
    private IngredientSuggestAdapter suggestNameAdapter;

    /**
     * Factory that packs the recipe and group title into the arguments, which onCreate reads back
     * under the same keys "key_recipe" and "key_group_title".
     */
    public static RecipeEditFragment newInstance(RecipeEntity entity, String groupTitle) {
        RecipeEditFragment f = new RecipeEditFragment();

        Bundle bundle = new Bundle();

        bundle.putParcelable("key_recipe", entity);
        bundle.putString("key_group_title", groupTitle);

        f.setArguments(bundle);
        return f;
    }

    /**
     * Request code shared by the camera and gallery chooser; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int GALLERY_INTENT_CALLED = 12;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes the host responsible for implementing OnRecipeEditFragmentListener; any
        // other activity causes a ClassCastException here.
        listener = ((OnRecipeEditFragmentListener) activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Photo loader callbacks live in a separate object because the fragment already implements
     * LoaderCallbacks for ingredient lists, and Java does not allow one class to implement the
     * same generic interface twice with different type arguments.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<PhotoEntity>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<ArrayList<PhotoEntity>>() {
                @Override
                public Loader<ArrayList<PhotoEntity>> onCreateLoader(int id, Bundle args) {
                    Loader<ArrayList<PhotoEntity>> loader = null;
                    // Returns null when no argument bundle is given; onCreateView passes the
                    // bundle holding the local and server ids.
                    if (args != null) {
                        loader = new PhotoLoader(getActivity(), args.getLong("key_item_id"),
                                args.getLong("key_item_server_id"));
                    }
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<ArrayList<PhotoEntity>> loader, ArrayList<PhotoEntity> data) {
                    // Hands the loaded photos to the adapter, which shows them next to the
                    // ingredients; nothing happens when no adapter was built.
                    if (adapter != null) {
                        adapter.setDataPhoto(data);
                    }
                }

                @Override
                public void onLoaderReset(Loader<ArrayList<PhotoEntity>> loader) {
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupTitle = getArguments().getString("key_group_title", "");
        // On first creation the recipe comes from the arguments. After recreation the saved copy
        // is used instead, so unsaved changes to entity (such as the time set by the slider) and
        // the pending camera uri survive.
        if (savedInstanceState == null) {
            entity = getArguments().getParcelable("key_recipe");
        } else {
            entity = savedInstanceState.getParcelable("key_recipe");
            uri = savedInstanceState.getParcelable("uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the changed recipe copy rather than the arguments, so that onCreate can restore
        // edits still in progress.
        outState.putParcelable("key_recipe", entity);
        outState.putParcelable("uri", uri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Everything below runs only when a recipe exists; without one the bare layout is
        // returned, and no adapter or loaders are created.
        View v = inflater.inflate(R.layout.fragment_recipe_edit, container, false);

        if (entity != null) {
            RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);


            // The column count is how many 150dp cells fit the screen width: with widthPixels 1080
            // and density 3.0 a cell is 450px, and 1080 / 450 gives 2 columns.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int itemw = (int) (150 * metrics.density);
            int w = metrics.widthPixels;
            int count = w / itemw;
            final GridLayoutManager manager = new GridLayoutManager(getActivity(), count, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(manager);

            // Header and footer are inflated with the RecyclerView as parent only for layout
            // params and are not attached; the adapter receives them and shows them as items.
            View footer = inflater.inflate(R.layout.view_footer_comment_edit, recyclerView, false);
            View header = inflater.inflate(R.layout.view_header_recipe_edit, recyclerView, false);

            // The adapter holds the header, ingredient and photo items and the footer; item clicks
            // reach this fragment through setListener below.
            adapter = new IngredientAdapter(header, footer, true, inflater);
            recyclerView.setAdapter(adapter);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            adapter.setListener(this);

            // Items the adapter reports as full take the whole row and all other items take one
            // column, so with 2 columns a full item spans 2.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.isFullItem(position) ? manager.getSpanCount() : 1;
                }
            });

            // The comment, name and time views live inside the footer and header, so they are
            // looked up there rather than in v.
            commentEditTextView = (EditText) footer.findViewById(R.id.view_text_comment);
            nameEditTextView = (EditText) header.findViewById(R.id.view_edit_recipe_name);
            timeCookingTextView = (TextView) header.findViewById(R.id.title_time_cooking);
            timeCookingTextView.setText(entity.getTimeString());
            timeSeekBar = (Slider) header.findViewById(R.id.seek_time_cooking);

            header.findViewById(R.id.btn_add_ingredient).setOnClickListener(this);

            // The slider runs from 0 to 72 steps, and the stored time is divided by the step size
            // to place it.
            timeSeekBar.setMax(TIME_MAX_VALUE / TIME_STEP_VALUE);
            // Set before the listener is registered, so this initial position does not run this
            // fragment's onValueChanged.
            timeSeekBar.setValue(entity.getTime() / TIME_STEP_VALUE);

            timeSeekBar.setOnValueChangedListener(this);
            timeSeekBar.showNumberIndicator(false);
            // An empty comment or title leaves the field with its layout default instead of
            // setting empty text.
            if (!TextUtils.isEmpty(entity.getComment())) {
                commentEditTextView.setText(entity.getComment());
            }
            if (!TextUtils.isEmpty(entity.getTitle())) {
                nameEditTextView.setText(entity.getTitle());
            }

            // Both loaders read their ids from this bundle: the ingredient loader uses the local
            // id, and the photo loader uses both the local and server ids.
            Bundle b = new Bundle();
            b.putLong("key_item_id", entity.getId());
            b.putLong("key_item_server_id", entity.getServerId());

            // Loader 41 loads ingredients through this fragment's callbacks and loader 51 loads
            // photos through loaderCallbacks; after recreation, initLoader reuses an existing
            // loader with the same id instead of creating a new one.
            getLoaderManager().initLoader(41, b, this);
            getLoaderManager().initLoader(51, b, loaderCallbacks);

            v.findViewById(R.id.btn_edit_save).setOnClickListener(this);

            toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            initToolbar(toolbar);
        }

        return v;
    }

    /**
     * Navigation clicks go to onClick, whose default branch goes back; menu clicks go to
     * onMenuItemClick, which saves.
     */
    private void initToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(this);
            toolbar.setTitle(groupTitle);
            toolbar.setSubtitle(getString(R.string.title_main_recipe_add));
            toolbar.inflateMenu(R.menu.menu_save);
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Notification that the progress level has changed. Clients can use the fromUser parameter
     * to distinguish user-initiated changes from those that occurred programmatically.
     *
     * @param seekBar  The SeekBar whose progress has changed
     * @param progress The current progress level. This will be in the range 0..max where max
     *                 was set by {@link
     *                 android.widget.ProgressBar#setMax(int)}. (The default value for max is 100.)
     * @param fromUser True if the progress change was initiated by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Notification that the user has started a touch gesture. Clients may want to use this
     * to disable advancing the seekbar.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Notification that the user has finished a touch gesture. Clients may want to use this
     * to re-enable advancing the seekbar.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; any view not matched here, including the toolbar navigation
        // button, acts as a back press and drops unsaved changes.
        switch (view.getId()) {
            case R.id.btn_edit_save:
                saveRecipe();
                break;
            case R.id.btn_add_ingredient:
                showIngredientDialog(null);
                break;
            default:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Writes the edited recipe, then its ingredients and photos, to the cache provider with
     * to_sync = 1 for the sync service, notifies observers and closes the screen. It does nothing
     * without a recipe and only shows an alert when the name is empty; a name of only spaces
     * passes the length check.
     */
    private void saveRecipe() {
        if (entity != null) {
            if (nameEditTextView.getText().length() > 0) {
                ContentResolver contentResolver = getActivity().getContentResolver();

                // The time is taken from the slider rather than from entity, so it matches what is
                // on screen: step 9 stores 45.
                entity.setTime(timeSeekBar.getValue() * TIME_STEP_VALUE);
                entity.setComment(commentEditTextView.getText().toString());
                entity.setTitle(nameEditTextView.getText().toString());
                ContentValues values = new ContentValues();
                values.put("group_id", entity.getGroupId());
                values.put("time_update", System.currentTimeMillis());
                values.put("title", entity.getTitle());
                values.put("comment", entity.getComment());
                values.put("time_cooking", entity.getTime());
                values.put("to_sync", 1);

                // A positive id means the row already exists and is updated by _id; otherwise a
                // new row is inserted with a creation date.
                if (entity.getId() > 0) {
                    contentResolver.update(CacheContentProvider.URI_RECIPE, values,
                            "_id=?",
                            new String[]{String.valueOf(entity.getId())});
                } else {
                    values.put("date", System.currentTimeMillis());
                    Uri uri = contentResolver.insert(CacheContentProvider.URI_RECIPE, values);
                    // Counts all recipes after the insert. From ten recipes on, every third count
                    // (10, 13, 16 and so on) sets the need-notification flag, because 11 % 3 and
                    // 12 % 3 are not 1.
                    Cursor cursor = contentResolver.query(CacheContentProvider.URI_RECIPE,
                            new String[]{"Count(*)"}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int count = cursor.getInt(0);
                            if (count > 9) {
                                if (count % 3 == 1) {
                                    SpHelper.saveNeedNotification(getActivity(), true);
                                }
                            }
                        }
                        cursor.close();
                    }
                    try {
                        // The new row id is the last path segment of the returned uri. If parsing
                        // fails, the alert is shown, entity keeps its old id, and the method
                        // carries on writing child rows under that id.
                        long id = Long.parseLong(uri.getLastPathSegment());
                        entity.setId(id);
                    } catch (Exception e) {
                        Crouton.showText(getActivity(), getString(R.string.error_save_recipe), Style.ALERT);
                    }
                }

                // Ingredients are replaced as a whole: every row of this recipe is deleted and the
                // adapter's list is reinserted, with sort set to each item's list position, so the
                // on-screen order is kept and removed items disappear.
                List<IngredientEntity> entities = adapter.getItems();

                contentResolver.delete(CacheContentProvider.URI_INGREDIENT, "recipe_id=?",
                        new String[]{String.valueOf(entity.getId())});

                if (entities != null) {
                    for (int i = 0; i < entities.size(); i++) {
                        IngredientEntity ingredientEntity = entities.get(i);

                        ContentValues contentValues = new ContentValues();

                        contentValues.put("value_count", ingredientEntity.getCount());
                        contentValues.put("recipe_id", entity.getId());
                        contentValues.put("sort", i);
                        contentValues.put("to_sync", 1);
                        contentValues.put("time_update", System.currentTimeMillis());

                        contentValues.put("title", ingredientEntity.getTitle());
                        // The unit is stored as the enum constant's name, for example "TBSP".
                        contentValues.put("value_type", ingredientEntity.getType().name());
                        contentResolver.insert(CacheContentProvider.URI_INGREDIENT, contentValues);
                    }
                }
                // Only photos flagged as edited are written. sort is the photo's index in the
                // adapter list and to_delete mirrors isToDelete; existing rows (id > 0) are
                // updated and new picks are inserted.
                ArrayList<PhotoEntity> photoEntities = adapter.getDataPhoto();
                if (photoEntities != null) {
                    for (int i = 0; i < photoEntities.size(); i++) {
                        PhotoEntity photo = photoEntities.get(i);
                        if (photo.isEdit()) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("local_link", photo.getLocalLink());
                            contentValues.put("web_name", photo.getWebLink());
                            contentValues.put("recipe_id", entity.getId());
                            contentValues.put("sort", i);
                            contentValues.put("to_delete", photo.isToDelete() ? 1 : 0);
                            contentValues.put("to_sync", 1);
                            contentValues.put("time_update", System.currentTimeMillis());
                            if (photo.getId() > 0) {
                                contentResolver.update(CacheContentProvider.URI_PHOTO, contentValues,
                                        "_id=?",
                                        new String[]{String.valueOf(photo.getId())});
                            } else {
                                contentResolver.insert(CacheContentProvider.URI_PHOTO, contentValues);
                            }
                        }
                    }
                    // Runs after the photo rows are written, whenever a photo list exists, even if
                    // no photo was edited.
                    PhotoIntentService.startActionCopy(getActivity(), entity.getId());
                }

                // Handles photos the user removed. Rows with a web link are kept but flagged
                // to_delete = 1 and to_sync = 1 so the removal can be synced, and rows without one
                // are deleted outright; photos with no saved row (id 0 or less) are skipped.
                ArrayList<PhotoEntity> photoEntitiesToDelete = adapter.getDataPhotoToDelete();
                if (photoEntitiesToDelete != null) {
                    for (int i = 0; i < photoEntitiesToDelete.size(); i++) {
                        PhotoEntity photo = photoEntitiesToDelete.get(i);
                        if (photo.isEdit() && photo.getId() > 0) {
                            if (!TextUtils.isEmpty(photo.getWebLink())) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("local_link", photo.getLocalLink());
                                contentValues.put("web_name", photo.getWebLink());
                                contentValues.put("recipe_id", entity.getId());
                                contentValues.put("sort", photo.getSort());
                                contentValues.put("to_delete", 1);
                                contentValues.put("to_sync", 1);
                                contentValues.put("time_update", System.currentTimeMillis());
                                contentResolver.update(CacheContentProvider.URI_PHOTO, contentValues,
                                        "_id=?",
                                        new String[]{String.valueOf(photo.getId())});
                            } else {
                                contentResolver.delete(CacheContentProvider.URI_PHOTO,
                                        "_id=?",
                                        new String[]{String.valueOf(photo.getId())});
                            }
                        }
                    }
                    PhotoIntentService.startActionCopy(getActivity(), entity.getId());
                }

                // Observers of all three tables are notified only after every write above has
                // finished.
                contentResolver.notifyChange(CacheContentProvider.URI_INGREDIENT, null);
                contentResolver.notifyChange(CacheContentProvider.URI_PHOTO, null);
                contentResolver.notifyChange(CacheContentProvider.URI_RECIPE, null);

                // Sync starts before the recipe is handed to the listener and the screen is left;
                // baseListener comes from BaseFragment.
                SyncIntentService.startActionSync(getActivity());
                listener.onSaveRecipe(entity);
                baseListener.onBackPressed();
            } else {
                Crouton.showText(getActivity(), getString(R.string.error_name_recipe_too_shot),
                        Style.ALERT);
            }
        }
    }

    /**
     * Order matters: the type picker's index selects from this array, and index 1 (TASTE) is the
     * one that disables the count picker.
     */
    private static TypeIngredient[] typeIngredients = new TypeIngredient[]{TypeIngredient.L, TypeIngredient.TASTE,
            TypeIngredient.PIECE, TypeIngredient.CUP, TypeIngredient.TSP, TypeIngredient.TBSP, TypeIngredient.KiloG,
            TypeIngredient.G, TypeIngredient.MilliG, TypeIngredient.MilliL};

    /**
     * Opens the add/edit dialog. Here the parameter entity is the ingredient and shadows the
     * recipe field, with null meaning a new ingredient. Results reach the adapter only through
     * saveChangeIngredient, called from the positive button or from the keyboard action.
     */
    private void showIngredientDialog(final IngredientEntity entity) {
        View custom = View.inflate(getActivity(), R.layout.activity_add_ingredient, null);

        final NumberPicker valuePicker = (NumberPicker) custom.findViewById(R.id.view_number_count_ingredient);
        final NumberPicker typePicker = (NumberPicker) custom.findViewById(R.id.view_number_type_ingredient);
        final AutoCompleteTextView editTextName = (AutoCompleteTextView)
                custom.findViewById(R.id.view_edit_title_ingredient);
        editTextName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        suggestNameAdapter = new IngredientSuggestAdapter(getActivity());
        editTextName.setAdapter(suggestNameAdapter);

        // The pickers work on indices 0 to length - 1, and the formatters turn each index into
        // text.
        typePicker.setMaxValue(typeIngredients.length - 1);
        typePicker.setEnabledEdition(false);
        typePicker.setWrapSelectorWheel(true);
        typePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {

                return getString(typeIngredients[value].getTitleRes());
            }
        });

        // Index range 0 to 111, one index per entry of values.
        valuePicker.setMaxValue(values.size() - 1);
        valuePicker.setEnabledEdition(false);
        valuePicker.setWrapSelectorWheel(true);
        valuePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String s;
                // The four sentinel indices are shown as fractions; every other index is formatted
                // from its value.
                if (value == 0) {
                    s = "1/4";
                } else if (value == 1) {
                    s = "1/3";
                } else if (value == 2) {
                    s = "1/2";
                } else if (value == 3) {
                    s = "2/3";
                } else {
                    float count = values.get(value);
                    int iPart = (int) count;
                    // Whole numbers lose the decimal: 3.0 has fraction 0 and shows "3", while 2.5
                    // has fraction 0.5, not below 0.4, and shows "2.5". String.format uses the
                    // default locale, so the separator may be a comma.
                    s = count - iPart < 0.4f ? String.format("%.0f", count) : String.format("%.1f", count);
                }
                return s;
            }
        });

        // Type index 1 (TASTE) disables the count picker and fades it to 30% alpha, and any other
        // type restores it; the disabled picker's index is still read on save.
        typePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                valuePicker.setEnabled(newVal != 1);
                valuePicker.setAlpha(newVal == 1 ? 0.3f : 1.0f);
            }
        });

        // When editing, the stored type and count are preselected; the type loop leaves index 0
        // when the type is not in the array.
        if (entity != null) {
            editTextName.setText(entity.getTitle());
            for (int i = 0; i < typeIngredients.length; i++) {
                if (typeIngredients[i] == entity.getType()) {
                    typePicker.setValue(i);
                    break;
                }
            }
            // Picks the first list entry not below the stored count, so an exact match keeps its
            // value, and a count larger than every entry leaves the picker unchanged.
            for (int i = 0; i < values.size(); i++) {
                // The search depends on values being ascending: a stored MAGIC_NUMBER_1_2 skips
                // the two smaller sentinels and selects index 2, and a count of 7 selects 7.0 at
                // index 17.
                if (values.get(i) >= entity.getCount()) {
                    valuePicker.setValue(i);
                    break;
                }
            }
        }

        // Applies the TASTE state for the initial selection, because the change listener fires
        // only on later changes.
        valuePicker.setEnabled(typePicker.getValue() != 1);
        valuePicker.setAlpha(typePicker.getValue() == 1 ? 0.3f : 1.0f);

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(custom, true)
                .negativeText(getString(R.string.btn_cancel))
                .positiveText(getString(R.string.btn_save))
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // The positive button passes the current picker indices, not values, to
                        // saveChangeIngredient.
                        saveChangeIngredient(entity, editTextName.getText().toString(),
                                valuePicker.getValue(), typePicker.getValue());
                    }
                }).build();
        dialog.show();


        // The keyboard action also saves: IME_ACTION_DONE or action id 666 saves and dismisses.
        // Returning true consumes every editor action, including ones that do nothing here, and
        // exceptions go to Crashlytics instead of propagating.
        editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 666 || actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        saveChangeIngredient(entity, editTextName.getText().toString(), valuePicker.getValue(),
                                typePicker.getValue());
                        dialog.dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                return true;
            }
        });

    }

    /**
     * Applies dialog input to the given ingredient or a new one: value indexes values and type
     * indexes typeIngredients, so index 7 stores 2.0 and type 5 stores TBSP. A new ingredient is
     * added to the adapter; an existing one is changed in place and the adapter is redrawn.
     * Nothing is written to the provider here.
     */
    private void saveChangeIngredient(IngredientEntity entity, String title, int value, int type) {
        // An empty title only shows an alert and leaves the ingredient, new or existing,
        // untouched.
        if (title.length() > 0) {
            boolean isNew = entity == null;
            if (isNew) {
                entity = new IngredientEntity();
            }
            entity.setTitle(title);
            entity.setCount(values.get(value));
            entity.setType(typeIngredients[type]);
            if (isNew) {
                adapter.addEntity(entity);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            Crouton.showText(getActivity(), getString(R.string.error_name_ingredient_too_short), Style.ALERT);
        }

    }

    /**
     * Long-press menu for an ingredient. Edit reopens the dialog with it; delete asks for
     * confirmation, then removes it from the adapter and deletes its row by id at once, unlike
     * other edits, which wait for saveRecipe.
     */
    private void showPopupMenu(View v, final IngredientEntity entity) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.menu_item_ingredient, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.action_edit:
                        showIngredientDialog(entity);
                        break;
                    case R.id.action_delete:

                        new MaterialDialog.Builder(getActivity())
                                .content(String.format(getString(R.string.delete_ingredient), entity.getTitle()))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog materialDialog) {
                                        adapter.removeEntity(entity);
                                        adapter.notifyDataSetChanged();
                                        getActivity().getContentResolver().delete(CacheContentProvider.URI_INGREDIENT,
                                                "_id=?", new String[]{String.valueOf(entity.getId())});
                                        getActivity().getContentResolver().notifyChange(CacheContentProvider.URI_INGREDIENT, null);
                                    }
                                })
                                .positiveText(R.string.action_delete)
                                .negativeText(R.string.btn_cancel).show();
                        break;
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Long-press menu for a photo. Show opens the gallery at its position; delete only flags the
     * photo as edited and moves it to the adapter's delete list, which saveRecipe turns into row
     * deletes or to_delete flags.
     */
    private void showPopupMenu(View v, final PhotoEntity entity, final int position) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.menu_item_photo, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.action_show:
                        onItemPhotoClick(entity, position);
                        break;
                    case R.id.action_delete:
                        entity.setEdit(true);
                        adapter.addEntityToDelete(entity);
                        break;
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Builds the ingredient loader for the recipe's local id; without an argument bundle it
     * returns null.
     */
    @Override
    public Loader<List<IngredientEntity>> onCreateLoader(int id, Bundle args) {
        Loader<List<IngredientEntity>> loader = null;

        if (args != null) {
            loader = new IngredientLoader(getActivity(), args.getLong("key_item_id"));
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
        // Clears the adapter's ingredients when the loader's data is no longer valid.
        if (adapter != null) {
            adapter.setData(null);
        }
    }

    @Override
    public void onValueChanged(Slider slider, int value) {
        // Updates while dragging: the recipe time becomes the step times 5, so the label shows the
        // same value that saveRecipe later reads from the slider.
        entity.setTime(value * TIME_STEP_VALUE);
        timeCookingTextView.setText(entity.getTimeString());
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Every toolbar menu item saves, and the toolbar inflates only menu_save.
        saveRecipe();
        return true;
    }

    @Override
    public void onItemPhotoClick(PhotoEntity entity, int position) {
        // Opens the gallery over the adapter's whole photo list, starting at position, rather than
        // over the tapped photo alone.
        Intent intent = new Intent(getActivity(), ImageGallery.class);
        intent.putExtra("images", adapter.getDataPhoto());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void onItemPhotoAddClick() {
        // The adapter's add-photo cell opens the camera/gallery chooser.
        openImageIntent();
    }

    @Override
    public void onItemIngredientClick(IngredientEntity entity) {

    }

    @Override
    public void onItemLongIngredientClick(IngredientEntity entity, View v) {
        showPopupMenu(v, entity);
    }

    @Override
    public void onItemLongPhotoClick(PhotoEntity entity, View v, int position) {
        showPopupMenu(v, entity, position);
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK with GALLERY_INTENT_CALLED is handled. Both branches add a PhotoEntity
        // that holds a local path and is flagged as edited; the next saveRecipe stores it.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if ((requestCode == GALLERY_INTENT_CALLED)) {

            // Gallery picks return a content uri in data; a camera capture writes to the uri
            // prepared in openImageIntent and returns no data or data without a uri.
            if (null != data && data.getData() != null) {

                Uri originalUri = data.getData();
                // Utils.getPath turns the content uri into a file path; an empty result shows an
                // error toast and adds nothing.
                String selectedImagePath = Utils.getPath(getActivity(), originalUri);

                if (!TextUtils.isEmpty(selectedImagePath)) {
                    if (adapter != null) {
                        PhotoEntity photoEntity = new PhotoEntity(selectedImagePath);
                        photoEntity.setEdit(true);
                        adapter.addEntity(photoEntity);
                    }
                } else {
                    Toast.makeText(getActivity(), "Неверный путь к картинке", Toast.LENGTH_LONG).show();
                }
                Log.i("Image File Path", selectedImagePath + "");
            } else {

                try {
                    // No data returned: the camera wrote the picture to the prepared uri
                    String selectedImagePath = String.valueOf(uri).replace("file://", "");
                    if (!TextUtils.isEmpty(selectedImagePath)) {
                        if (adapter != null) {
                            PhotoEntity photoEntity = new PhotoEntity(selectedImagePath);
                            photoEntity.setEdit(true);
                            adapter.addEntity(photoEntity);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Неверный путь к картинке", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Prepares a file uri for a camera shot, then opens a chooser with the gallery picker plus one
     * explicit camera intent per camera activity found; both return to onActivityResult with
     * GALLERY_INTENT_CALLED. It shows a toast and starts nothing when external storage is not
     * mounted or the folder cannot be found.
     */
    private void openImageIntent() {

// Determine Uri of camera image to  save.

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), "SD card not available", Toast.LENGTH_LONG).show();
        } else {
            final File root = new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/" + getActivity().getPackageName() + "/tmp");
            // mkdirs also returns false when the folder already exists, so the exists check below
            // makes the decision.
            if (!root.mkdirs()) {
                root.mkdirs();
            }
            if (!root.exists()) {
                Toast.makeText(getActivity(), "Can not create folder.", Toast.LENGTH_LONG).show();
            } else {
                // The file name is the current time in milliseconds plus .jpg, so each shot gets
                // its own file.
                String photoName = String.valueOf(System.currentTimeMillis());
                final File sdImageMainDirectory = new File(root.getPath() + File.separator + photoName + ".jpg");
                // Kept in the field so that onActivityResult can find the photo, because a camera
                // capture writes to this uri instead of returning one.
                uri = Uri.fromFile(sdImageMainDirectory);
                Log.i("TEST_PHOTO", "uri = " + uri);

// Camera.

                final List<Intent> cameraIntents = new ArrayList<>();
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = getActivity().getPackageManager();
                final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                // Each camera activity gets its own copy of the capture intent, targeted by
                // component and package, with EXTRA_OUTPUT pointing at the prepared file.
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    cameraIntents.add(intent);
                }


                final Intent galleryIntent = new Intent();
                galleryIntent.setType("image/jpg");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);


                // The gallery intent is the chooser's main target, and the camera intents are
                // added below as extra initial entries.
                final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");


                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[cameraIntents.size()]));
                startActivityForResult(chooserIntent, GALLERY_INTENT_CALLED);
            }
        }

    }

}
