/*
 * Walks the login screen from the app's launcher through the app host. Meanwhile the test talks to
 * the local HTTP server directly, registering accounts and checking the tokens the app saved.
 * Results are checked on three sides: the screen text, the login state and token kept by SpHelper,
 * and the group rows in the cache provider. The static helpers at the end are package-visible and
 * hold no state of their own.
 */
package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;

import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** E-mail login and Facebook login, from the launcher through the login screen. */
public class LoginTest extends AppTestBase {

    @Test
    public void emailLoginStoresTokenAndRunsFirstSync() throws Exception {
        // The register answer carries the token; with it a group is created on the server before
        // the app logs in, so the first sync has something to bring down.
        String token = token(post(port, "/register", "{\"email\":\"ann@mail.com\",\"password\":\"secret\"}", null));
        post(port, "/groups/create", "{\"name\":\"Soups\",\"appid\":1}", token);
        host.launch();
        host.act("type login_edit_email ann@mail.com");
        host.act("type login_edit_psw secret");
        String screen = host.act("tap btn_login_enter");
        assertTrue(screen, screen.startsWith("[SplashActivity]"));
        String saved = SpHelper.getUserToken(app());
        assertTrue(SpHelper.isUserLogin(app()));
        // The token the app saved is accepted by the server and lists the group made earlier.
        assertTrue(post(port, "/groups", "{}", saved).contains("Soups"));
        // sync_init: the progress dialog came up and the first sync, which brought the server's
        // group into the cache, put it away again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ProgressDialog && !dialog.isShowing());
        assertEquals(1, count("title = ?", "Soups"));
        // The stored last-update time is above zero once the first sync has run.
        assertTrue(SpHelper.getLastTimeUpdate(app()) > 0);
    }

    @Test
    public void fieldChecksShowAlerts() throws Exception {
        host.launch();
        assertCrouton(host.act("tap btn_login_enter"), R.string.error_empty_email);
        // An address with a space, and next one with no dot after the at sign, both fail the
        // format check.
        host.act("type login_edit_email ann @mail.com");
        assertCrouton(host.act("tap btn_login_enter"), R.string.error_format_email);
        host.act("type login_edit_email ann@mail");
        assertCrouton(host.act("tap btn_login_enter"), R.string.error_format_email);
        host.act("type login_edit_email ann@mail.com");
        // A two-character password gets the empty-password message, and the login stops before any
        // dialog opens.
        host.act("type login_edit_psw 12");
        String screen = host.act("done login_edit_psw");
        assertCrouton(screen, R.string.error_empty_psw);
        assertFalse(screen, screen.contains("dialog:"));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        post(port, "/register", "{\"email\":\"ann@mail.com\",\"password\":\"secret\"}", null);
        host.launch();
        host.act("type login_edit_email ann@mail.com");
        // The password differs from the registered one by a single letter; the server's refusal
        // text reaches the screen and no token is stored.
        host.act("type login_edit_psw secrets");
        String screen = host.act("done login_edit_psw");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("Wrong e-mail or password"));
        assertNull(SpHelper.getUserToken(app()));
    }

    @Test
    public void facebookLogin() throws Exception {
        host.launch();
        // The stand-in answers a tap with "cancelled": the login screen stays as it was.
        String screen = host.act("tap btn_facebook_login");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && !screen.contains("dialog:"));
        assertTrue(LoginManager.getInstance().deliverLoginResultForTest(new LoginResult(new AccessToken("fb-token"))));
        // The short wait lets the app act on the delivered token before the screen is read.
        screen = host.act("wait 0.1");
        assertTrue(screen, screen.startsWith("[SplashActivity]"));
        // Only /login with facebook_token gives a token to an account that has no e-mail.
        String saved = SpHelper.getUserToken(app());
        assertTrue(SpHelper.isUserLogin(app()));
        assertTrue(post(port, "/groups", "{}", saved).contains("\"status\":1"));
    }

    // ---- helpers, shared with AccountTest ----

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The expected text comes from the app's string resources, so the check follows the app's own
     * wording.
     */
    static void assertCrouton(String screen, int message) {
        assertTrue(screen, screen.contains("crouton: " + app().getString(message)));
    }

    /**
     * Counts the group rows in the cache that match the selection; try-with-resources closes the
     * cursor.
     */
    static int count(String where, String... args) {
        try (Cursor c = app().getContentResolver().query(CacheContentProvider.URI_GROUP, null, where, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Replaces the whole answer with the hex token; (?s) lets the dots span line breaks. With
     * {"status":1,"token":"ab12"} the result is ab12, and with no token the answer comes back
     * unchanged.
     */
    static String token(String answer) {
        return answer.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
    }

    /** A POST to the stand-in server, as another install of the app would send it. */
    static String post(int port, String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Calls made before an account exists, such as /register, pass null and send no token
        // header.
        if (token != null) c.setRequestProperty("Login-token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws when an error status is read here, so a refused call fails the
        // test at this line.
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // /groups and /login pass whatever their status; every other path must report status 1.
        assertTrue(answer, answer.contains("\"status\":1") || path.equals("/groups") || path.equals("/login"));
        return answer;
    }
}
