package com.dranelix.LaguWaliBand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the band's web host and its SHOUTcast stream server, on this machine only. It serves
 * the files of a folder (the M3U playlist and the remote tracks), streams the WAV files of the
 * folder's audio/ in turn at /stream, and answers /7.html with the SHOUTcast status line: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and the song
 * being streamed.
 * <p>
 * Run: java -cp target/classes com.dranelix.LaguWaliBand.server.BandServer [port] [folder]
 */
public class BandServer {
    public static final int DEFAULT_PORT = 8765;
    /**
     * Only reported in the status line: the stream never turns a listener away beyond it, unlike
     * SHOUTcast, which refuses listeners once it is full.
     */
    private static final int MAX_LISTENERS = 32;

    private final File root;
    private final List<File> songs = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    /** Open /stream connections by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;
    private HttpServer server;

    public BandServer(File root) {
        this.root = root;
        File[] files = new File(root, "audio").listFiles((dir, name) -> name.endsWith(".wav"));
        if (files != null) {
            Arrays.sort(files);
            songs.addAll(Arrays.asList(files));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        new BandServer(root).start(port);
        System.out.println("Band server on http://localhost:" + port + "/ serving " + root);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "band-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "text/html", body);
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        return name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".wav") ? "audio/x-wav"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String statusLine() {
        int current = 0;
        for (int count : listeners.values()) {
            current += count;
        }
        // Stream status is 1 whenever audio files exist, whereas SHOUTcast reports 1 only while a
        // source is connected.
        return current + "," + (songs.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + listeners.size() + "," + bitrate() + "," + currentSongTitle();
    }

    /** The bitrate of the WAV files in kbps, from the byte rate of the first one's header. */
    private int bitrate() {
        if (songs.isEmpty()) {
            return 0;
        }
        byte[] header = read(songs.get(0));
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    /** The songs play in turn from the server's start, each for its own length. */
    private int currentSong() {
        long cycle = 0;
        for (File song : songs) {
            cycle += millisOf(song);
        }
        long at = cycle > 0 ? (System.currentTimeMillis() - startMillis) % cycle : 0;
        for (int i = 0; i < songs.size(); i++) {
            at -= millisOf(songs.get(i));
            if (at < 0) {
                return i;
            }
        }
        return 0;
    }

    private String currentSongTitle() {
        if (songs.isEmpty()) {
            return "";
        }
        String name = songs.get(currentSong()).getName();
        return name.substring(0, name.lastIndexOf('.')).replace('_', ' ');
    }

    private long millisOf(File song) {
        return Math.max(1, song.length() * 8 / Math.max(1, bitrate()));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the songs in turn, paced at their byte rate, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(listener, 1, Integer::sum);
            int current = 0;
            for (int count : listeners.values()) {
                current += count;
            }
            peakListeners = Math.max(peakListeners, current);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // No icy-metaint header is sent and no title metadata is woven into the audio, even
            // for a client asking with Icy-MetaData, unlike SHOUTcast, which does so; the title
            // shows only in /7.html.
            exchange.getResponseHeaders().set("icy-name", "Band Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int bytesPerSecond = Math.max(1, bitrate() * 1000 / 8);
            for (int song = currentSong(); !songs.isEmpty(); song = (song + 1) % songs.size()) {
                byte[] bytes = read(songs.get(song));
                for (int at = 44; at < bytes.length; at += bytesPerSecond / 10) {
                    out.write(bytes, at, Math.min(bytesPerSecond / 10, bytes.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(listener, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }
}
