package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertTrue;

import bz.kakaduapps.recipesmanager.core.SpHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher's splash leads to the login screen, or to the main screen for an entered user. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsLogin() throws Exception {
        String screen = host.launch();
        assertTrue(screen, screen.startsWith("[LoginActivity]"));
        assertTrue(screen, screen.contains("btn_login_skip"));
    }

    @Test
    public void enteredUserReachesMainScreen() throws Exception {
        // A user marked as entered with a null token still goes straight to the main screen.
        SpHelper.saveUserLogin(RuntimeEnvironment.getApplication(), null, true);
        String screen = host.launch();
        assertTrue(screen, screen.startsWith("[SplashActivity]"));
        assertTrue(screen, screen.contains("btn_main_recipes"));
    }
}
