/*
 * Drives the recipe editor end to end through AppHost's text commands, checking each returned
 * screen dump as a string and then checking what was stored by querying the cache content
 * provider. Each test reaches a group's recipe list the same way, through launch, Skip, the
 * recipes button and row 2, and opens the editor from there. rows flattens a query into one
 * string, so a whole table's contents can be compared in a single assertEquals. jpeg writes a
 * small real image that the pick and camera commands hand to the app.
 */
package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.NumberPicker;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The recipe editor, reached from the app's start through Skip, the example group and its recipes. */
public class EditorTest extends AppTestBase {

    /**
     * The Robolectric application supplies the files folder for test images, the package name in
     * the expected photo path, and the shadow that lists started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new recipe: slider, ingredient, picked photo, empty-name alert, then save and its effects. */
    @Test
    public void newRecipeIsSavedWithIngredientAndPhoto() throws Exception {
        File picked = jpeg(new File(app.getFilesDir(), "picked.jpg"), 40, 30);
        openGroup();
        String s = host.act("tap btn_add_group");
        assertTrue(s, s.startsWith("[RecipeActivity]") && s.contains("seek_time_cooking: slider 0"));
        // Slider step 9 shows 0:45 and is later stored as 45, so each step here is five minutes: 9
        // × 5 = 45.
        s = host.act("set seek_time_cooking 9");
        assertTrue(s, s.contains("title_time_cooking: 0:45"));

        s = host.act("tap item_group");
        // The photo item leaves the editor waiting for an outside picker; the pick command
        // delivers the file, and a list of 4 shows that a photo entry was added.
        assertTrue(s, s.contains("waiting for another app"));
        s = host.act("pick " + picked);
        assertTrue(s, s.contains("recycler_view: list of 4"));

        host.act("tap btn_add_ingredient");
        host.act("type view_edit_title_ingredient Rice");
        host.act("set view_number_type_ingredient 7");
        // Type index 7 is shown as grams, and count index 9 is shown as 3, so picker indexes are
        // not the amounts themselves.
        s = host.act("set view_number_count_ingredient 9");
        assertTrue(s, s.contains("view_number_count_ingredient: picker 3") && s.contains("picker grams"));
        s = host.act("choose Save");
        assertTrue(s, s.contains("item_title: Rice") && s.contains("item_count: 3"));

        // Saving without a name keeps the editor open with a crouton, and the empty rows string
        // shows that no Pilaf recipe was written.
        s = host.act("tap btn_edit_save");
        assertTrue(s, s.startsWith("[RecipeActivity]") && s.contains("crouton: Enter the recipe name"));
        assertEquals("", rows(CacheContentProvider.URI_RECIPE, "title", "title = ?", "Pilaf"));

        host.act("type view_edit_recipe_name Pilaf");
        // The editor is kept because the top activity changes after settle, and its result code
        // and intent are read from it afterwards.
        Activity editor = host.top();
        editor.findViewById(R.id.btn_edit_save).performClick();
        List<String> started = new ArrayList<>();
        // Short class names are relative to the package, which is why the expected names start
        // with a dot.
        for (Intent i : shadowOf(app).getAllStartedServices()) started.add(i.getComponent().getShortClassName());
        assertTrue(started.toString(), started.contains(".core.server.PhotoIntentService") && started.contains(".core.server.SyncIntentService"));
        // The started services are checked before settle; only after it does the recipes list show
        // Pilaf.
        host.settle();
        s = host.screen();
        assertTrue(s, s.startsWith("[RecipesActivity]") && s.contains("item_title: Pilaf"));

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        RecipeEntity handed = shadowOf(editor).getResultIntent().getParcelableExtra("key_recipe");
        assertEquals("Pilaf", handed.getTitle());
        // The id handed back in the result joins the tables: the recipe row stores 45 minutes, and
        // its ingredient stores count 3 with type G.
        String id = String.valueOf(handed.getId());
        assertEquals(id + "|45", rows(CacheContentProvider.URI_RECIPE, "_id,time_cooking", "title = ?", "Pilaf"));
        assertEquals("Rice|3|G", rows(CacheContentProvider.URI_INGREDIENT, "title,value_count,value_type", "recipe_id = ?", id));
        // The photo copy has moved the photo into the app's images folder.
        String link = rows(CacheContentProvider.URI_PHOTO, "local_link", "recipe_id = ?", id);
        assertTrue(link, link.endsWith(app.getPackageName() + "/images/picked.jpg") && new File(link).isFile());
    }

    /** Editing the first example recipe: the ingredient dialog's rules, deleting an ingredient and the photo. */
    @Test
    public void editorDialogRulesAndDeletions() throws Exception {
        openGroup();
        // Long-pressing row 2 and choosing Edit opens the first example recipe, whose list has 9
        // entries.
        host.act("holdrow 2");
        String s = host.act("choose Edit");
        assertTrue(s, s.contains("item_title: Olive oil") && s.contains("list of 9"));

        // Editing keeps the stored amount (3 tablespoons).
        host.act("holdrow 2");
        s = host.act("choose Edit");
        // The trailing newline makes the match exact, so a longer label that starts with 3 would
        // fail.
        assertTrue(s, s.contains("view_number_count_ingredient: picker 3\n") && s.contains("picker tablespoons"));
        host.act("choose Cancel");

        host.act("tap btn_add_ingredient");
        // The field is taken from the dialog so that its adapter can be read directly after each
        // typed prefix.
        AutoCompleteTextView name = ShadowDialog.getLatestDialog().findViewById(R.id.view_edit_title_ingredient);
        // The names the field's dropdown lists (a dialog's window is never visible under Robolectric).
        host.act("type view_edit_title_ingredient ol");
        assertEquals("[Olive oil]", items(name));
        host.act("type view_edit_title_ingredient ho");
        assertEquals("[Honey]", items(name));
        host.act("set view_number_type_ingredient 1");
        NumberPicker amount = ShadowDialog.getLatestDialog().findViewById(R.id.view_number_count_ingredient);
        // Type index 1 disables the amount picker and index 2 enables it again.
        assertFalse(amount.isEnabled());
        host.act("set view_number_type_ingredient 2");
        assertTrue(amount.isEnabled());
        // Typing with no text leaves the name empty, so Save is refused with a crouton.
        host.act("type view_edit_title_ingredient");
        s = host.act("choose Save");
        assertTrue(s, s.contains("crouton: Enter the ingredient name"));

        // Delete the second ingredient and the photo by long press, then save.
        host.act("holdrow 3");
        // The first Delete is the menu item; the second confirms the dialog that names the
        // ingredient.
        s = host.act("choose Delete");
        assertTrue(s, s.contains("Delete the ingredient \"Mustard\"?"));
        s = host.act("choose Delete");
        assertFalse(s, s.contains("Mustard"));
        host.act("holdrow 7");
        // Row 7 is the photo. The list shrinks 9 → 8 after Mustard and → 7 after the photo.
        s = host.act("choose Delete");
        assertTrue(s, s.contains("list of 7"));
        // A fraction keeps its entry too (1/4 is the picker's first).
        host.act("tap btn_add_ingredient");
        host.act("type view_edit_title_ingredient Salt");
        host.act("set view_number_count_ingredient 0");
        host.act("choose Save");
        host.act("holdrow 6");
        s = host.act("choose Edit");
        assertTrue(s, s.contains("view_number_count_ingredient: picker 1/4\n"));
        host.act("choose Cancel");
        // Ingredient titles come back in _id order, with Mustard gone and Salt last; no photo row
        // is left for the recipe.
        host.act("tap btn_edit_save");
        String id = rows(CacheContentProvider.URI_RECIPE, "_id", "title = ?", "Honey mustard dressing");
        assertEquals("Olive oil;Garlic clove;Lemon juice;Honey;Salt", rows(CacheContentProvider.URI_INGREDIENT, "title", "recipe_id = ?", id));
        assertEquals("", rows(CacheContentProvider.URI_PHOTO, "_id", "recipe_id = ?", id));
    }

    /** A camera that writes the picture to the prepared file and returns an intent without a uri. */
    @Test
    public void cameraPhotoIsAdded() throws Exception {
        File shot = jpeg(new File(app.getFilesDir(), "shot.jpg"), 40, 30);
        openGroup();
        host.act("tap btn_add_group");
        host.act("tap item_group");
        String s = host.act("camera " + shot);
        assertTrue(s, s.contains("recycler_view: list of 4"));
    }

    /**
     * Reads the adapter's entries directly, because the dropdown popup cannot be checked inside a
     * dialog here.
     */
    private static String items(AutoCompleteTextView field) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) names.add(field.getAdapter().getItem(i));
        return names.toString();
    }

    private void openGroup() throws Exception {
        // Every test starts from launch, skips login, opens recipes and picks row 2, the example
        // group.
        host.launch();
        host.act("tap btn_login_skip");
        host.act("tap btn_main_recipes");
        host.act("row 2");
    }

    static File jpeg(File file, int width, int height) throws Exception {
        // Parent folders are made first so that the stream does not fail on a missing folder.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One opaque colour at quality 90 gives a valid, decodable JPEG of the given size.
        bitmap.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The rows' columns joined by "|", rows by ";", in sort/_id order. */
    static String rows(Uri uri, String columns, String where, String... args) {
        StringBuilder sb = new StringBuilder();
        // Column names are split on commas, so they must have no spaces; sorting by _id keeps
        // insertion order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns.split(","), where, args, "_id")) {
            while (c.moveToNext()) {
                // A separator goes before every row except the first, so an empty result gives "".
                if (sb.length() > 0) sb.append(';');
                // A null column value is appended as the text "null".
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
            }
        }
        return sb.toString();
    }
}
