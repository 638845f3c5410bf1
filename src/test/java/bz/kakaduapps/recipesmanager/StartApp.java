package bz.kakaduapps.recipesmanager;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's start here: Robolectric hosts it, the stand-in server answers on loopback (one of its
 * own, or the one already running on the port given by -Dserver), and the user's actions come from
 * the file named by -Dactions (see README). The app's and the server's classes are on Robolectric's
 * clock, so that `wait N` lets their time pass too. Not a test: surefire runs it only when asked
 * for by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"bz.kakaduapps.recipesmanager.core", "bz.kakaduapps.recipesmanager.ui", "stubserver"})
public class StartApp {

    private final StubServer server = new StubServer();

    @After
    public void tearDown() throws Exception {
        // The host is reset so that nothing of this run's app is left for the next run in the same
        // JVM.
        server.stop();
        AppHost.reset();
    }

    @Test
    public void run() throws Exception {
        String port = System.getProperty("server");
        // Port 0 leaves the choice to the system. The port that start returns is the one the app
        // is pointed at.
        AppHost.pointAppAt(port == null || port.isEmpty() ? server.start(0) : Integer.parseInt(port));
        String actions = System.getProperty("actions");
        // Without -Dactions there are no actions: the app only launches.
        List<String> lines = actions == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(actions));
        // A device's clock shows the date, not the few seconds since Robolectric's start.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppHost host = new AppHost();
        host.launch();
        // Each action's screen is printed to standard output.
        host.run(lines, System.out);
    }
}
