/*
 * Sets up process-wide services when the application starts and seeds a first group with two
 * example recipes. onCreate starts Crashlytics crash reporting through Fabric, loads the shared
 * font into a static field and initialises the Universal Image Loader singleton with
 * DISPLAY_OPTIONS as its default. initExampleRecipes and createFirstGroupData are static and use
 * only the given Context. They write the group through CacheContentProvider, save each recipe
 * through Utils, and use the SpHelper flag so seeding normally happens once.
 */
package bz.kakaduapps.recipesmanager.core;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.cache.Columns;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;
import bz.kakaduapps.recipesmanager.core.utils.Utils;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RMApp extends Application {

    /**
     * Set once in onCreate; it stays null if loading the asset fails, because that exception is
     * swallowed, so readers must allow for null.
     */
    public static Typeface fontMain;

    /**
     * Default image options: images are cached on disk but not in memory, EXIF orientation is
     * applied, they are downsampled by powers of two and decoded as 32-bit ARGB, and each fades in
     * over 250 ms. resetViewBeforeLoading clears the target view first, so a reused view does not
     * briefly show its old image.
     */
    public static final DisplayImageOptions DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .delayBeforeLoading(0)
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(250))
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();


    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        try {
            // Any failure here is ignored, so a missing or unreadable font asset does not stop
            // startup.
            fontMain = Typeface.createFromAsset(getAssets(), "JAgHmbjN.otf");
        } catch (Exception ignore) {
        }

        // Three loader threads take tasks in first-in first-out order, only one size of each image
        // is kept in memory, and the disk cache is capped at 40 * 1024 * 1024 = 41,943,040 bytes
        // with file names built from hash codes of the image URIs.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(40 * 1024 * 1024)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .defaultDisplayImageOptions(DISPLAY_OPTIONS)
                .build();

        // The loader must be initialised before any display call on ImageLoader.getInstance();
        // doing it in Application.onCreate makes it happen before any activity starts.
        ImageLoader.getInstance().init(config);

    }

    /**
     * Seeds example data only while the isRecipeInit preference is false; SpHelper.clear resets
     * that flag, so seeding can run again after a clear.
     */
    public static void initExampleRecipes(Context context) {
        if (!SpHelper.isRecipeInit(context)) {
            createFirstGroupData(context, context.getString(R.string.default_group_title));
        }
    }

    /**
     * Inserts the group, then builds and saves two recipes in it. The seeded flag is written only
     * after both saves and any exception is swallowed, so a failure leaves the flag false and the
     * next initExampleRecipes call runs this whole method again, including a new group insert.
     */
    public static void createFirstGroupData(Context context, String groupTitle) {

        ContentValues values;

        values = new ContentValues();
        values.put(Columns.Group.TITLE, groupTitle);
        // The row has no server_id, so the provider's insertItem treats it as local and sets
        // to_sync to 1 and to_delete to 0 whatever is put here.
        values.put(Columns.Group.TIME_UPDATE, 1000);
        values.put(Columns.Group.TO_SYNC, 1);
        Uri uri = context.getContentResolver().insert(CacheContentProvider.URI_GROUP, values);

        try {
            // The provider returns the group URI with the new row id appended, so .../T_group/7
            // gives groupId 7; a null URI or a non-numeric segment throws and lands in the catch
            // below, which ends seeding.
            long groupId = Long.parseLong(uri.getLastPathSegment());

            // recipes
            RecipeEntity recipeEntity;
            List<IngredientEntity> ingredientEntityList;

            recipeEntity = new RecipeEntity(-1, 0, context.getString(R.string.default_recipe_1_title), context.getString(R.string.default_recipe_1_comment), groupId);
            ingredientEntityList = new ArrayList<>();
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TBSP, 0, 3f, context.getString(R.string.default_recipe_1_item_1), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TSP, 1, 2f, context.getString(R.string.default_recipe_1_item_2), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.PIECE, 2, 1f, context.getString(R.string.default_recipe_1_item_3), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TBSP, 4, 2f, context.getString(R.string.default_recipe_1_item_4), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TBSP, 5, 2f, context.getString(R.string.default_recipe_1_item_5), null));
            recipeEntity.setIngredientEntities(ingredientEntityList);

            String fileName = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/tmp/m1.jpg";
            // A null result from copyJPGAssets is taken as success; only then is the copied file
            // attached as a photo, so the recipe is still saved, without a photo, if copying
            // fails.
            if (Utils.copyJPGAssets(context, "m1.jpg", new File(fileName), 1, 2000) == null) {
                recipeEntity.addPhotoEntities(new PhotoEntity(fileName, true));
            }

            Utils.saveRecipe(context, recipeEntity, true);

            recipeEntity = new RecipeEntity(-1, 35, context.getString(R.string.default_recipe_2_title), context.getString(R.string.default_recipe_2_comment), groupId);
            ingredientEntityList = new ArrayList<>();
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.G, 0, 400f, context.getString(R.string.default_recipe_2_item_1), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.G, 1, 50f, context.getString(R.string.default_recipe_2_item_2), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.L, 2, 1.5f, context.getString(R.string.default_recipe_2_item_3), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.PIECE, 3, 1f, context.getString(R.string.default_recipe_2_item_4), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TBSP, 4, 2f, context.getString(R.string.default_recipe_2_item_5), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TBSP, 5, 2f, context.getString(R.string.default_recipe_2_item_6), null));
            // "to taste" ingredients carry a marker amount instead of a real quantity
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TASTE, 6, IngredientEntity.MAGIC_NUMBER, context.getString(R.string.default_recipe_2_item_7), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TASTE, 7, IngredientEntity.MAGIC_NUMBER, context.getString(R.string.default_recipe_2_item_8), null));
            ingredientEntityList.add(new IngredientEntity(TypeIngredient.TASTE, 8, IngredientEntity.MAGIC_NUMBER, context.getString(R.string.default_recipe_2_item_9), null));
            recipeEntity.setIngredientEntities(ingredientEntityList);

            // The second photo goes to an images folder under the app's external storage
            // directory, unlike the tmp folder used for the first.
            fileName = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/images/r1.jpg";
            if (Utils.copyJPGAssets(context, "r1.jpg", new File(fileName), 1, 2000) == null) {
                recipeEntity.addPhotoEntities(new PhotoEntity(fileName, true));
            }
            Utils.saveRecipe(context, recipeEntity, true);

            // Reached only when both recipes were saved without an exception.
            SpHelper.saveRecipeInit(context, true);
        } catch (Exception ignored) {
        }
    }

}
