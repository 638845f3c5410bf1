/*
 * Checks registration, password reset and logout end to end by driving the app through host
 * actions against a local server on port. LoginTest's static helpers post to that server directly,
 * read tokens from its answers, count cached rows and check crouton texts. Each test checks the
 * screen text that an action returns and also the state left behind in SpHelper, the cache or on
 * the server.
 */
package bz.kakaduapps.recipesmanager;

import static bz.kakaduapps.recipesmanager.LoginTest.app;
import static bz.kakaduapps.recipesmanager.LoginTest.assertCrouton;
import static bz.kakaduapps.recipesmanager.LoginTest.count;
import static bz.kakaduapps.recipesmanager.LoginTest.post;
import static bz.kakaduapps.recipesmanager.LoginTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bz.kakaduapps.recipesmanager.core.SpHelper;

import org.junit.Test;

/** Registration, password reset and logout. */
public class AccountTest extends AppTestBase {

    /**
     * Account posted straight to /register by the tests that need an existing account before the
     * app starts.
     */
    private static final String ANN = "{\"email\":\"ann@mail.com\",\"password\":\"secret\",\"name\":\"Ann\"}";

    @Test
    public void registrationEntersMainWithExampleRecipes() throws Exception {
        host.launch();
        host.act("tap btn_login_registration");
        fill("ann@mail.com", "Ann", "secret", "secret");
        // The second tap sends the filled form; landing back on SplashActivity means the login
        // activity returned a successful result.
        String screen = host.act("tap btn_login_registration");
        assertTrue(screen, screen.startsWith("[SplashActivity]"));
        assertTrue(SpHelper.isUserLogin(app()));
        String example = app().getString(R.string.default_group_title);
        // count finds exactly one match for the example group's title, so the example data was
        // created once.
        assertEquals(1, count("title = ?", example));
        // The account was made with the typed e-mail and password, and the first sync took the
        // example recipes to it.
        assertTrue(post(port, "/login", "{\"email\":\"ann@mail.com\",\"password\":\"secret\"}", null).contains("\"status\":1"));
        // The saved token is accepted by the server, and the groups it returns include the example
        // group and an example recipe title.
        String groups = post(port, "/groups", "{}", SpHelper.getUserToken(app()));
        assertTrue(groups, groups.contains(example) && groups.contains(app().getString(R.string.default_recipe_2_title)));
    }

    @Test
    public void registrationRefusals() throws Exception {
        // The account exists on the server before launch, so the third form below, which uses its
        // e-mail, is refused with the server's message.
        post(port, "/register", ANN, null);
        host.launch();
        host.act("tap btn_login_registration");
        // A two-letter name is refused with the empty-name crouton.
        fill("bob@mail.com", "Bo", "secret", "secret");
        assertCrouton(host.act("tap btn_login_registration"), R.string.error_empty_name);
        fill("bob@mail.com", "Bob", "secret", "secreT");
        // Passwords that differ only in letter case count as different, and the check also runs
        // from the keyboard's done action on the repeat field.
        assertCrouton(host.act("done login_edit_psw_repeat"), R.string.error_empty_psw_equals);
        fill("ann@mail.com", "Bob", "secret", "secret");
        String screen = host.act("tap btn_login_registration");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("This e-mail is already registered"));
        // After all three refusals no token is stored and count(null) finds no rows at all.
        assertNull(SpHelper.getUserToken(app()));
        assertEquals(0, count(null));
    }

    @Test
    public void passwordResetRestartsApp() throws Exception {
        post(port, "/register", ANN, null);
        host.launch();
        host.act("tap btn_password_reset");
        host.act("type login_edit_email bob@mail.com");
        // An e-mail with no account gets the server's message, which is dismissed with the
        // dialog's OK.
        String screen = host.act("tap btn_password_reset_send");
        assertTrue(screen, screen.contains("No account is registered with this e-mail"));
        host.act("choose OK");
        host.act("type login_edit_email ann@mail.com");
        screen = host.act("tap btn_password_reset_send");
        assertTrue(screen, screen.contains("toast: " + app().getString(R.string.password_reset_alert)));
        // The old screens are gone: only the new start's splash can ask for a login again.
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("login_edit_email: []"));
        // The login screen of the new start shows its enter button.
        assertTrue(screen, screen.contains("btn_login_enter"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        // The token comes from a registration made directly on the server and is saved before
        // launch, so the splash goes straight to the main menu.
        String token = token(post(port, "/register", ANN, null));
        SpHelper.saveUserLogin(app(), token);
        host.launch();
        // Four seconds of fake time let the splash finish and the sync run; a last update time
        // above 0 shows that a sync completed.
        String screen = host.act("wait 4");
        assertTrue(screen, screen.contains("btn_main_logout"));
        assertTrue(SpHelper.getLastTimeUpdate(app()) > 0);
        screen = host.act("tap btn_main_logout");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("btn_login_enter"));
        // The server refuses the old token, so logout reached the server and did not only clear
        // local data.
        String answer = post(port, "/groups", "{}", token);
        assertTrue(answer, answer.contains("Not logged in"));
        assertFalse(SpHelper.isUserLogin(app()));
        assertNull(SpHelper.getUserToken(app()));
        // Clearing the user data also puts the last update time back to 0.
        assertEquals(0, SpHelper.getLastTimeUpdate(app()));
    }

    /**
     * Types the four registration fields in order, each call replacing the field's text.
     */
    private void fill(String email, String name, String psw, String repeat) throws Exception {
        host.act("type login_edit_email " + email);
        host.act("type login_edit_name " + name);
        host.act("type login_edit_psw " + psw);
        host.act("type login_edit_psw_repeat " + repeat);
    }
}
