package bz.kakaduapps.recipesmanager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's start here: Robolectric hosts it, the stand-in server answers on loopback, and the
 * user's actions come from the file named by -Dactions (see README). Not a test: surefire runs it
 * only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final StubServer server = new StubServer();

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHost.reset();
    }

    @Test
    public void run() throws Exception {
        AppHost.pointAppAt(server.start(0));
        String actions = System.getProperty("actions");
        List<String> lines = actions == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(actions));
        AppHost host = new AppHost();
        host.launch();
        host.run(lines, System.out);
    }
}
