package bz.kakaduapps.recipesmanager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Each test gets a fresh stand-in server on loopback, the app's client pointed at it, and a host
 * that plays Android's part; the app's statics are forgotten afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final StubServer server = new StubServer();
    protected int port;
    protected AppHost host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so tests never clash over one; the client is
        // pointed at whichever port was bound.
        port = server.start(0);
        AppHost.pointAppAt(port);
        host = new AppHost();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Statics are cleared only after the server stops, so the next test starts from nothing.
        AppHost.reset();
    }
}
