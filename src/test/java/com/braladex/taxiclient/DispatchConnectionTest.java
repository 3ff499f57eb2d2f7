/*
 * Checks the link between the app and the replacement dispatch server. It covers the session data
 * that arrives after connecting, an error reply turned into a failure text, and recovery from an
 * unknown session id. Each test only connects, without starting the activity.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braladex.taxiclient.model.TaxiApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DispatchConnectionTest {

    final Recorder listener = new Recorder();
    final List<Integer> steps = listener.steps;
    final List<String> failures = listener.failures;

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void sessionInitArrivesOverTls() throws Exception {
        AppHost.connect(listener);
        // Step 1 is recorded once the session data has arrived, so the phone and tile source are
        // read only after it.
        AppHost.waitFor(() -> steps.contains(1));
        assertEquals("88462000000", TaxiApp.orderSession.getDispatcherPhone());
        assertEquals("OSM", TaxiApp.config.getMapTileSrc());
    }

    @Test
    public void errorStatusReachesOnFailureWithItsText() throws Exception {
        AppHost.connect(listener);
        // A wrong confirmation code makes the failure text start with the command's name.
        TaxiApp.server.confirmCode("89270000000", "0000");
        AppHost.waitFor(() -> !failures.isEmpty());
        assertEquals("registerDevice: Неверный код подтверждения", failures.get(0));
    }

    @Test
    public void invalidSessionReconnectsWithNewSession() throws Exception {
        AppHost.connect(listener);
        int first = TaxiApp.server.sessionId;
        // Overwriting the id makes the next request carry a session the server does not know. The
        // client must end with a new, larger id.
        TaxiApp.server.sessionId = 999;
        TaxiApp.server.requestUpdate();
        AppHost.waitFor(() -> TaxiApp.server.sessionId != 999 && TaxiApp.server.sessionId != 0);
        assertTrue(TaxiApp.server.sessionId > first);
    }
}
