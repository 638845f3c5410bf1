/*
 * Drives the photo gallery in two ways. One test goes through the app host's scripted taps from
 * the launcher into a recipe's view. Another builds the gallery activity directly with Robolectric
 * from an intent that carries three photo entities and a start position, reading the page label
 * after each page change and after recreation. A third test starts the ingredient screen on its
 * own and moves its unit picker.
 */
package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.ui.ImagePager;
import bz.kakaduapps.recipesmanager.ui.activity.ImageGallery;
import bz.kakaduapps.recipesmanager.ui.activity.IngredientAddActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/** The photo gallery; the ingredient screen. */
public class GalleryTest extends AppTestBase {

    /** A photo tapped in a recipe's view opens the gallery on it. */
    @Test
    public void photoTapInRecipeViewOpensGallery() throws Exception {
        host.launch();
        host.act("tap btn_login_skip");
        host.act("tap btn_main_recipes");
        // The first row 2 opens the example group from the groups screen; the second opens that
        // group's first recipe, the dressing.
        host.act("row 2");
        String s = host.act("row 2");
        assertTrue(s, s.startsWith("[RecipeActivity]") && s.contains("Honey mustard dressing"));
        // Row 8 of the recipe view is the tapped photo; the recipe has one, so the label reads 1 /
        // 1.
        s = host.act("row 8");
        assertTrue(s, s.startsWith("[ImageGallery]") && s.contains("galleryTextNumber: 1 / 1"));
    }

    /** Paging updates "n / m", and a recreated gallery keeps its page. */
    @Test
    public void galleryPagesAndKeepsItsPageWhenRecreated() throws Exception {
        ArrayList<PhotoEntity> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File f = EditorTest.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), i + ".jpg"), 30, 20);
            photos.add(new PhotoEntity(f.getAbsolutePath()));
        }
        // The position extra is zero-based: 1 is the second of three photos, hence 2 / 3 below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGallery.class)
                .putExtra("images", photos).putExtra("position", 1);
        ActivityController<ImageGallery> gallery = Robolectric.buildActivity(ImageGallery.class, intent).setup();
        assertEquals("2 / 3", number(gallery));
        ((ImagePager) gallery.get().findViewById(R.id.pagerGallery)).setCurrentItem(2);
        assertEquals("3 / 3", number(gallery));
        // After recreation the intent still says position 1, so 3 / 3 and item 2 below show the
        // page survived rather than being reset from the extra.
        gallery.recreate();
        assertEquals("3 / 3", number(gallery));
        assertEquals(2, ((ImagePager) gallery.get().findViewById(R.id.pagerGallery)).getCurrentItem());
    }

    /** The ingredient screen's unit picker shows unit names. */
    @Test
    public void ingredientScreenShowsUnitNames() throws Exception {
        String s = host.start(new Intent(RuntimeEnvironment.getApplication(), IngredientAddActivity.class));
        assertTrue(s, s.startsWith("[IngredientAddActivity]") && s.contains("view_number_type_ingredient: picker pieces"));
        // Picker value 7 is expected to show liters, against pieces at the start.
        s = host.act("set view_number_type_ingredient 7");
        assertTrue(s, s.contains("view_number_type_ingredient: picker liters"));
    }

    /**
     * Reads the label from whatever activity instance the controller now holds, so it follows
     * recreate().
     */
    private static String number(ActivityController<ImageGallery> gallery) {
        return ((TextView) gallery.get().findViewById(R.id.galleryTextNumber)).getText().toString();
    }
}
