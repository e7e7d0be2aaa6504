/*
 * doInBackground fetches /7.html from the server of the first given uri, and parse turns its
 * comma-separated line into a ShoutcastInfo. TrackInfoTask then hands the result to the listener.
 * Network failures and unreadable pages both yield the shared empty instance, never an exception.
 */
package com.dranelix.LaguWaliBand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast server's /7.html status line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL url = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each wait at most ten seconds on a silent server.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers browsers with its admin page, so ask as a player does.
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; LaguWaliBand)");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Cancelling stops the read early; whatever arrived so far is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
                return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    /**
     * @return the values of a status page, or ShoutcastInfo.empty() when it holds no status line
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped first, e.g. <body>5,1,10,100,4,128,Artist - Song, Live</body> becomes
        // that line without tags; the limit of 7 keeps later commas in the title, so field 6 is
        // "Artist - Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
