/*
 * Tests a group's recipe list and a recipe's view through the app host, reaching both from the
 * launcher via skip and the example group. The first test moves between list, editor and view, and
 * checks that deleting only marks the recipe in the cache. The second writes a recipe with seven
 * ingredients and a photo straight into the cache with the app's save routine, then reopens the
 * group. It reads every ingredient row, edits through the toolbar, and checks that the view is
 * refreshed from the saved result.
 */
package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;
import bz.kakaduapps.recipesmanager.core.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** A group's recipes, and a recipe's view. */
public class RecipesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen on one line, so that a row's texts read in order. */
    private String act(String action) throws Exception {
        return host.act(action).replaceAll("\\s+", " ");
    }

    /** Skip, then the example group's recipes. */
    private String exampleRecipes() throws Exception {
        host.launch();
        host.act("tap btn_login_skip");
        host.act("tap btn_main_recipes");
        // After a skip the example group is the groups screen's only entry, at row 2.
        return act("row 2");
    }

    @Test
    public void recipesListAddViewEditDelete() throws Exception {
        String list = exampleRecipes();
        // The dressing's time reads 0:00 and the risotto's 0:35, in that order.
        assertTrue(list, list.contains("item_title: Honey mustard dressing item_time: 0:00 [3] item_title: Parmesan risotto item_time: 0:35"));

        // Add opens the editor, empty.
        String add = act("tap btn_add_group");
        assertTrue(add, add.startsWith("[RecipeActivity]") && add.contains("view_edit_recipe_name: [] (Recipe name)")
                && add.contains("btn_edit_save"));
        host.act("back");

        // A plain tap opens the view mode, which has no save button.
        String view = act("row 3");
        assertTrue(view, view.startsWith("[RecipeActivity]") && view.contains("\"Parmesan risotto\"")
                && view.contains("title_time_cooking: 0:35") && !view.contains("btn_edit_save"));
        host.act("back");

        host.act("holdrow 3");
        String edit = act("choose Edit");
        assertTrue(edit, edit.contains("view_edit_recipe_name: [Parmesan risotto]") && edit.contains("btn_edit_save"));
        host.act("back");

        // Delete asks first, then marks the recipe, which leaves the list.
        host.act("holdrow 2");
        String question = act("choose Delete");
        assertTrue(question, question.contains("Delete the recipe \"Honey mustard dressing\"?"));
        list = act("choose Delete");
        assertFalse(list, list.contains("Honey mustard dressing"));
        assertTrue(list, list.contains("Parmesan risotto"));
        // As with groups, a deleted recipe stays in the cache, marked with to_delete = 1.
        try (Cursor c = app.getContentResolver().query(CacheContentProvider.URI_RECIPE, null, "title = ?",
                new String[]{"Honey mustard dressing"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("to_delete")));
        }
    }

    @Test
    public void recipeViewShowsAmountsAndEditRefreshesIt() throws Exception {
        exampleRecipes();
        // The 125 minutes passed here are expected to show as 2:05 in the view.
        RecipeEntity recipe = new RecipeEntity(-1, 125, "Pancakes", "Rest the batter.", 1);
        recipe.setIngredientEntities(Arrays.asList(
                new IngredientEntity(TypeIngredient.PIECE, 0, 3f, "Eggs", null),
                new IngredientEntity(TypeIngredient.PIECE, 1, 1f, "Banana", null),
                new IngredientEntity(TypeIngredient.TSP, 2, IngredientEntity.MAGIC_NUMBER_1_4, "Salt", null),
                new IngredientEntity(TypeIngredient.TBSP, 3, IngredientEntity.MAGIC_NUMBER_1_3, "Sugar", null),
                new IngredientEntity(TypeIngredient.L, 4, IngredientEntity.MAGIC_NUMBER_1_2, "Milk", null),
                new IngredientEntity(TypeIngredient.G, 5, IngredientEntity.MAGIC_NUMBER_2_3, "Yeast", null),
                new IngredientEntity(TypeIngredient.TASTE, 6, IngredientEntity.MAGIC_NUMBER, "Pepper", null)));
        File photo = new File(app.getExternalCacheDir(), "pancakes.jpg");
        Utils.copyJPGAssets(app, "m1.jpg", photo, 1, 2000);
        recipe.addPhotoEntities(new PhotoEntity(photo.getPath(), true));
        // Saved without the screens; the list shown was loaded earlier, so the test goes back and
        // reopens the group to see the new recipe.
        Utils.saveRecipe(app, recipe, false);

        host.act("back");
        String view = act("row 2"); // the example group again
        view = act("row 3");
        assertTrue(view, view.contains("toolbar: \"Recipes Manager\" / \"Pancakes\"") && view.contains("title_time_cooking: 2:05"));
        // The unit word follows the count: 3 gives pieces and 1 gives piece. The fixed fractions
        // print as 1/4, 1/3, 1/2 and 2/3, and the to-taste amount prints no count.
        for (String row : new String[]{
                "item_title: Eggs item_count: 3 item_type: pieces",
                "item_title: Banana item_count: 1 item_type: piece",
                "item_title: Salt item_count: 1/4 item_type: tsp",
                "item_title: Sugar item_count: 1/3 item_type: tbsp",
                "item_title: Milk item_count: 1/2 item_type: l",
                "item_title: Yeast item_count: 2/3 item_type: g",
                "item_title: Pepper item_type: to taste",
                "view_comment_title: Comment view_text_comment: Rest the batter. [10] item_icon: (image)"}) {
            // The failure message carries the expected row and the whole view, so a mismatch shows
            // both.
            assertTrue(row + " in " + view, view.contains(row));
        }

        // The toolbar's edit opens the editor; its saved result refreshes the view.
        String edit = act("tap action_edit");
        // The slider is expected at 25 for the 125-minute recipe.
        assertTrue(edit, edit.contains("view_edit_recipe_name: [Pancakes]") && edit.contains("seek_time_cooking: slider 25"));
        host.act("type view_edit_recipe_name Crepes");
        // Slider 9 is expected to give 45 minutes, shown as 0:45 after saving.
        host.act("set seek_time_cooking 9");
        view = act("tap btn_edit_save");
        // Salt's 1/4 tsp in the refreshed view shows the editor's save kept the fractional
        // amounts.
        assertTrue(view, view.startsWith("[RecipeActivity]") && view.contains("/ \"Crepes\"")
                && view.contains("title_time_cooking: 0:45") && view.contains("item_count: 1/4 item_type: tsp"));
    }
}
