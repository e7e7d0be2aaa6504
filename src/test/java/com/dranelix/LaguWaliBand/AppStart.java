/*
 * Runs as a test so that Robolectric can host the app. It starts the server and launches through
 * AppHost, draws the settled window into an ARGB bitmap, prints what the list shows, then shuts
 * the host down and, if this run started it, the server.
 */
package com.dranelix.LaguWaliBand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranelix.LaguWaliBand.server.BandServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: launches the launcher activity in Robolectric, its host here, with the stand-in
 * band server running, writes a picture of its window to target/start.png and prints the title
 * and the list's rows. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BandServer server = AppHost.startServer();
        AppHost host = new AppHost();
        Audio557984 activity = host.launch();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window's size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String row : AppHost.rows(activity)) {
            System.out.println("Row: " + row);
        }
        System.out.println("Picture: target/start.png");
        host.shutDown();
        // Null means another server already held the port, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }
}
