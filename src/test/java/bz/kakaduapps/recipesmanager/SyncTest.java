package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.cache.CacheProvider;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;
import bz.kakaduapps.recipesmanager.core.entity.request.LoginRequest;
import bz.kakaduapps.recipesmanager.core.entity.request.RegistrationRequest;
import bz.kakaduapps.recipesmanager.core.entity.response.LoginResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.PhotoResponse;
import bz.kakaduapps.recipesmanager.core.server.HttpSenderV2;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;
import bz.kakaduapps.recipesmanager.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * Sync between two installs of one account through the server. The app's and the server's
 * classes are instrumented so that their clock is Robolectric's and `wait N` moves it (throttle,
 * the one-hour window of /groups).
 */
@Config(instrumentedPackages = {"bz.kakaduapps.recipesmanager.core", "bz.kakaduapps.recipesmanager.ui", "stubserver"})
public class SyncTest extends AppTestBase {

    private static final String EMAIL = "cook@example.com", PSW = "secret";
    private static final Uri GROUPS = CacheContentProvider.URI_GROUP, RECIPES = CacheContentProvider.URI_RECIPE,
            INGREDIENTS = CacheContentProvider.URI_INGREDIENT, PHOTOS = CacheContentProvider.URI_PHOTO;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The account, made with POST /register; Robolectric's clock, which starts near 0, moved past the 5 s throttle. */
    @Before
    public void account() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Registration goes through the app's own HTTP sender, as on a device.
        send(new RegistrationRequest(EMAIL, PSW, "dev", "Cook"), Request.REQUEST_REGISTRATION);
    }

    /** Made with the screens on one install, uploaded, and found on a second, fresh install. */
    @Test
    public void roundTripToFreshInstall() throws Exception {
        startLoggedIn();
        act("tap btn_main_recipes");
        addGroup("Soups");
        act("tap btn_add_group");
        act("type view_edit_recipe_name Borscht");
        // Slider position 9 is 45 minutes, checked on the other install as time_cooking=45.
        act("set seek_time_cooking 9");
        act("type view_text_comment Serve hot");
        act("tap btn_add_ingredient");
        act("type view_edit_title_ingredient Beet");
        act("set view_number_count_ingredient 8");
        // Count picker 8 and type picker 5 are stored as value_count=2.5 and value_type 'TBSP'.
        act("set view_number_type_ingredient 5");
        act("choose Save");
        // The wait puts the save's sync past the 5 s throttle.
        act("wait 5");
        act("tap btn_edit_save");
        park();

        newDevice(null);
        // A fresh install starts with an empty cache, so everything found after this comes from
        // the server.
        assertEquals("0", cell(GROUPS, "count(*)", null));
        startLoggedIn();
        String groups = act("tap btn_main_recipes");
        assertTrue(groups, groups.contains("item_title: Soups"));
        String recipes = act("row 2");
        assertTrue(recipes, recipes.contains("item_title: Borscht") && recipes.contains("item_time: 0:45"));
        String group = cell(GROUPS, "_id", "title='Soups'");
        // The recipe is tied to the group through the local _id of the group row just found.
        String recipe = cell(RECIPES, "_id", "title='Borscht' AND comment='Serve hot' AND time_cooking=45 AND group_id=" + group);
        assertEquals("1", cell(INGREDIENTS, "count(*)", "title='Beet' AND value_count=2.5 AND value_type='TBSP' AND recipe_id=" + recipe));
    }

    /** A group deleted on one install and a recipe deleted on the other each leave the other. */
    @Test
    public void deletesReachTheOtherInstall() throws Exception {
        startLoggedIn();
        act("tap btn_main_recipes");
        saveRecipe("Brownie", addGroup("Cakes"));
        act("back");
        saveRecipe("Caesar", addGroup("Salads"));
        // Past the throttle, the explicit sync uploads both groups and their recipes.
        act("wait 5");
        sync();
        Install a = park();

        newDevice(null);
        startLoggedIn();
        act("tap btn_main_recipes");
        // Sorted, the groups are Cakes in row 2 and Salads in row 3.
        act("holdrow 3");
        act("choose Delete");
        // Past the throttle before the confirming Delete, so the sync that follows is not skipped.
        act("wait 5");
        String screen = act("choose Delete");
        assertFalse(screen, screen.contains("Salads"));
        Install b = park();

        // Install A comes back with its old cache, which still holds Salads. The start's sync
        // removes it.
        newDevice(a);
        startLoggedIn();
        screen = act("tap btn_main_recipes");
        assertFalse(screen, screen.contains("Salads"));
        // The group's recipe goes with it.
        assertEquals("0", cell(RECIPES, "count(*)", "title='Caesar'"));
        // Row 2 opens Cakes; there, row 2 is Brownie.
        act("row 2");
        act("holdrow 2");
        act("choose Delete");
        act("wait 5");
        screen = act("choose Delete");
        assertFalse(screen, screen.contains("Brownie"));
        assertEquals("0", cell(RECIPES, "count(*)", "title='Brownie'"));
        park();

        newDevice(b);
        // Install B still holds Brownie until it syncs.
        assertEquals("1", cell(RECIPES, "count(*)", "title='Brownie'"));
        sync();
        assertEquals("0", cell(RECIPES, "count(*)", "title='Brownie'"));
        // Deleting a recipe leaves its group in place.
        assertEquals("1", cell(GROUPS, "count(*)", "title='Cakes'"));
    }

    /** A photo goes up with its recipe (/pupload), is listed on a fresh install (/pgetthumbs), and its delete there reaches the server (/pdel). */
    @Test
    public void photoUploadListAndDelete() throws Exception {
        File jpg = new File(app.getCacheDir(), "dish.jpg");
        try (InputStream in = app.getAssets().open("r1.jpg")) {
            Files.copy(in, jpg.toPath());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startLoggedIn();
        act("tap btn_main_recipes");
        addGroup("Soups");
        act("tap btn_add_group");
        act("type view_edit_recipe_name Borscht");
        // Tapping the photo area opens the picker, which the next action answers with the file.
        act("tap item_group");
        act("pick " + jpg);
        act("wait 5");
        act("tap btn_edit_save");
        String rid = cell(RECIPES, "server_id", "title='Borscht'");
        // to_sync=0 means the photo has gone up and has its server name.
        String name = cell(PHOTOS, "web_name", "to_sync=0 AND recipe_server_id=" + rid);
        assertEquals(1, serverPhotos(rid));
        // An hour on: /groups asks from the last sync - 1 h, and a recipe sent again there gets
        // its photo list replaced before the delete below could go out.
        act("wait 3700");
        park();

        newDevice(null);
        startLoggedIn();
        // The fresh install lists the same server name, so the photo list came from the server.
        assertEquals(name, cell(PHOTOS, "web_name", "recipe_server_id=" + rid));
        act("tap btn_main_recipes");
        // Row 2 opens Soups, then row 2 opens Borscht.
        act("row 2");
        act("row 2");
        act("tap action_edit");
        // A long press on the photo offers its delete.
        act("hold item_group");
        act("choose Delete");
        act("wait 5");
        act("tap btn_edit_save");
        assertEquals(0, serverPhotos(rid));
        // The local photo row is removed too, not only marked.
        assertEquals("0", cell(PHOTOS, "count(*)", null));
    }

    /** A sync within 5 s of the last one does nothing; a Wi-Fi connect starts one, mobile data does not. */
    @Test
    public void throttleAndWifiBroadcast() throws Exception {
        startLoggedIn();
        act("tap btn_main_recipes");
        addGroup("Soups");
        // The sync after the add falls within 5 s of the start's sync, so the group has no server
        // id yet.
        assertEquals("throttled", "0", cell(GROUPS, "count(*)", "server_id > 0"));
        act("wait 5");
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("no Wi-Fi, no sync", "0", cell(GROUPS, "count(*)", "server_id > 0"));
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("1", cell(GROUPS, "count(*)", "server_id > 0"));
    }

    /** Two init syncs asked for at once, both within 5 s of the start's sync (throttled): neither dialog stays. */
    @Test
    public void initSyncDialogsClose() throws Exception {
        startLoggedIn();
        SyncIntentService.startActionInitSync(host.top());
        SyncIntentService.startActionInitSync(host.top());
        host.settle();
        // Both dialogs came up even though both syncs were throttled.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    /** A refusal keeps the server's code and its error text. */
    @Test
    public void errorReplyKeepsItsCode() {
        // The added "x" makes a path the server does not know, so the answer is a 404.
        Response r = HttpSenderV2.sendRequest(new Request(RequestType.GET, PhotoResponse.class, null, Request.REQUEST_RECIPE_PHOTO + "x", null));
        assertEquals(404, r.getCodeAnswer());
        assertTrue(r.getAnswer().error, r.getAnswer().error.contains("Unknown path"));
    }

    // region helpers

    private String act(String action) throws Exception {
        return host.act(action);
    }

    private static LoginResponse send(LoginRequest request, String url) {
        // The answer comes back as the response class given in the request, so the cast holds.
        return (LoginResponse) HttpSenderV2.sendRequest(new Request(RequestType.POST, LoginResponse.class, request, url, null)).getAnswer();
    }

    /**
     * Logs this install in with POST /login and keeps the token as LoginFragment does, then starts
     * the app from its launcher: the splash starts a sync and the main screen shows.
     */
    private void startLoggedIn() throws Exception {
        SpHelper.saveUserLogin(app, send(new LoginRequest(EMAIL, PSW, "dev"), Request.REQUEST_LOGIN).getToken());
        String screen = host.launch();
        assertTrue(screen, screen.contains("btn_main_recipes"));
    }

    /** The photos the server lists for a recipe (GET /pgetthumbs, as the sync asks). */
    private int serverPhotos(String recipeServerId) {
        PhotoResponse r = (PhotoResponse) HttpSenderV2.sendRequest(new Request(RequestType.GET, PhotoResponse.class, null,
                Request.REQUEST_RECIPE_PHOTO + "?rid=" + recipeServerId, SpHelper.getUserToken(app))).getAnswer();
        return r.getPhotos().length;
    }

    /** On the group screen: adds a group with its dialog (the app opens its recipes), returns its id. */
    private long addGroup(String title) throws Exception {
        act("tap btn_add_group");
        act("type view_edit_add_group " + title);
        act("done view_edit_add_group");
        // cell gives "0" when no row matches, so a missing group parses as id 0.
        return Long.parseLong(cell(GROUPS, "_id", "title='" + title + "'"));
    }

    /** A new recipe with one ingredient, stored the way the recipe editor saves one. */
    private void saveRecipe(String title, long groupId) {
        RecipeEntity r = new RecipeEntity(30, title, "", 0, 0, groupId);
        r.setIngredientEntities(Collections.singletonList(new IngredientEntity(TypeIngredient.G, 200, "Flour", null)));
        Utils.saveRecipe(app, r, false);
    }

    private void sync() throws Exception {
        SyncIntentService.startActionSync(app);
        // settle runs the queued sync to its end before the caller checks the cache.
        host.settle();
    }

    /** What another device holds: its cache file and its user. */
    private static final class Install {
        byte[] db;
        String token;
        long lastSync;
    }

    /** The app's process ends; this install is put aside. */
    private Install park() throws Exception {
        // The app's process ends before its cache file is copied.
        AppHost.reset();
        Install i = new Install();
        i.db = Files.readAllBytes(app.getDatabasePath("cache.db").toPath());
        i.token = SpHelper.getUserToken(app);
        i.lastSync = SpHelper.getLastTimeUpdate(app);
        return i;
    }

    /** The app's process starts on a parked install, or on a new install when null. */
    private void newDevice(Install i) throws Exception {
        // The database file and the "user" preferences are removed, so that a null install starts
        // empty.
        app.deleteDatabase("cache.db");
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
        if (i != null) {
            Files.write(app.getDatabasePath("cache.db").toPath(), i.db);
            SpHelper.saveUserLogin(app, i.token);
            SpHelper.saveLastTimeUpdate(app, i.lastSync);
        }
        // The application's start and the provider's registration run again, as in a new process.
        app.onCreate();
        Robolectric.setupContentProvider(CacheContentProvider.class, CacheProvider.AUTHORITY);
        host = new AppHost();
    }

    /** Android telling the app that the device is now on this network type. */
    private void network(int type) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        boolean wifi = type == ConnectivityManager.TYPE_WIFI;
        // Only the Wi-Fi entry is set. For mobile data it reports disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
    }

    /** One value from the cache through the app's provider ("0" for none). */
    private String cell(Uri uri, String column, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, where, null, null)) {
            // No row and a null value both give "0", so "0" can't tell none from zero.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "0";
        }
    }

    // endregion
}
