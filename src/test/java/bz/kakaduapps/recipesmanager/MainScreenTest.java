package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Skip seeds the example recipes once; the main screen's buttons. */
@Config(instrumentedPackages = {"bz.kakaduapps.recipesmanager.core", "bz.kakaduapps.recipesmanager.ui"})
public class MainScreenTest extends AppTestBase {

    // Queries go through the app's content provider, as the app's own reads do.
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void skipSeedsExampleGroupOnceWithPhotos() throws Exception {
        host.launch();
        String main = host.act("tap btn_login_skip");
        assertTrue(main, main.startsWith("[SplashActivity]") && main.contains("btn_main_recipes"));
        // Skip seeds one group with two recipes.
        assertEquals(1, count(CacheContentProvider.URI_GROUP));
        assertEquals(2, count(CacheContentProvider.URI_RECIPE));
        // Each sample recipe has its photo, and the photo's file is there.
        Set<Long> recipes = new HashSet<>();
        // The recipe id set shows that both recipes have a photo, not two photos on one recipe.
        try (Cursor c = resolver.query(CacheContentProvider.URI_PHOTO, null, null, null, null)) {
            while (c.moveToNext()) {
                String link = c.getString(c.getColumnIndex("local_link"));
                assertTrue(link, new File(link).isFile());
                recipes.add(c.getLong(c.getColumnIndex("recipe_id")));
            }
        }
        assertEquals(2, recipes.size());

        // A second skip (from the registration panel) seeds nothing more.
        host.act("tap btn_main_registration");
        host.act("tap btn_login_skip");
        assertEquals(1, count(CacheContentProvider.URI_GROUP));
        assertEquals(2, count(CacheContentProvider.URI_RECIPE));
        // The counts are unchanged, so seeding happens only once.
        assertEquals(2, count(CacheContentProvider.URI_PHOTO));

        host.act("tap btn_main_recipes");
        // Whitespace is collapsed so that the title's quotes and the rows can be matched as one
        // line.
        String list = host.act("row 2").replaceAll("\\s+", " ");
        assertTrue(list, list.contains("\"Example recipes\"")
                && list.contains("item_title: Honey mustard dressing") && list.contains("item_title: Parmesan risotto"));
    }

    @Test
    public void mainScreenButtonsAndRegistrationRefresh() throws Exception {
        host.launch();
        String main = host.act("tap btn_login_skip");
        assertTrue(main, main.contains("btn_main_registration"));
        assertFalse(main, main.contains("btn_main_logout"));

        String about = host.act("tap btn_main_about");
        // The About dialog shows the build's version name with its code in parentheses.
        assertTrue(about, about.contains("title: Recipes Manager")
                && about.contains("content: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
        host.act("choose OK");

        assertTrue(host.act("tap btn_main_recipes").startsWith("[GroupActivity]"));
        host.act("back");

        // The registration panel opens the login screen in registration mode.
        String reg = host.act("tap btn_main_registration");
        // The repeat-password field is there only in registration mode.
        assertTrue(reg, reg.startsWith("[LoginActivity]") && reg.contains("login_edit_psw_repeat"));
        host.act("type login_edit_email anna@example.com");
        host.act("type login_edit_name Anna");
        host.act("type login_edit_psw secret");
        host.act("type login_edit_psw_repeat secret");
        main = host.act("tap btn_login_registration");
        // Its result (request 765) refreshes the buttons: a registered user can log out.
        assertTrue(main, main.startsWith("[SplashActivity]") && main.contains("btn_main_logout: Log out"));
        assertFalse(main, main.contains("btn_main_registration"));
        // Registering neither drops nor reseeds the example group.
        assertEquals(1, count(CacheContentProvider.URI_GROUP));

        // A start with the token shows the logout button from the first.
        assertNotNull(SpHelper.getUserToken(RuntimeEnvironment.getApplication()));
        String again = host.launch();
        assertTrue(again, again.contains("btn_main_logout") && !again.contains("btn_main_registration"));

        // Logged out, then skipped within a second of a slide-in (its time set now; the app's clock
        // is Robolectric's): the new main screen's registration panel is in its place.
        host.act("tap btn_main_logout");
        SpHelper.saveLastTimeNotification(RuntimeEnvironment.getApplication());
        host.act("tap btn_login_skip");
        host.act("wait 2");
        // A translation of 0 means the panel sits at its layout position, not off screen.
        assertEquals(0f, host.top().findViewById(R.id.registration_group).getTranslationY(), 0f);
    }
}
