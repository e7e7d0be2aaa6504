/*
 * Checks the launcher activity's title and its rows after AppHost settles. Each test has a fresh
 * host and, when the port is free, its own server.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertEquals;

import com.dranelix.LaguWaliBand.server.BandServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio557984Test {
    private BandServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // shutDown clears the static cache and playlist so the next test starts clean.
        host.shutDown();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherListsTheResourceTracks() {
        Audio557984 activity = host.launch();

        assertEquals("Lagu Wali Band", activity.getSupportActionBar().getTitle());
        // Rows are compared in on-screen order, from the top.
        assertEquals(Arrays.asList("Intro", "Acoustic", "Live Session", "Band Radio", "Lagu Baru Satu",
                "Lagu Baru Dua"), AppHost.rows(activity));
    }
}
