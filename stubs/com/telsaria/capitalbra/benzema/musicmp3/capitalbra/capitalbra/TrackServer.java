/*
 * Stand-in for the remote tracks' HTTP server and its SHOUTcast status page, for runs and tests on
 * this machine.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves generated WAV tones under /tracks/, a two-track /playlist.m3u, a live /stream and its
 * status page /7.html, plus /missing.wav (404) and /page.wav (an HTML page). Listens on localhost,
 * port from the system property "tracks.port" (default 18470). All its threads are daemons.
 */
public final class TrackServer implements HttpHandler {

    static final int SAMPLE_RATE = 8000;
    static final int BITS_PER_SAMPLE = 16;
    static final int CHANNELS = 1;
    /** Stream bit rate in kbit/s, from the sample format. */
    static final int BITRATE = SAMPLE_RATE * BITS_PER_SAMPLE * CHANNELS / 1000;
    static final int BYTES_PER_SECOND = SAMPLE_RATE * BITS_PER_SAMPLE / 8 * CHANNELS;
    static final int TRACK_SECONDS = 2;
    /** Most listeners the stream is configured for. */
    static final int CAPACITY = 32;
    /** The stream changes tone this often, and each connection ends after STREAM_MILLIS. */
    static final long TONE_MILLIS = 10000;
    static final long STREAM_MILLIS = 60000;
    static final int CHUNK_MILLIS = 250;
    static final int[] STREAM_FREQUENCIES = { 440, 523, 659 };

    private static TrackServer instance;

    final int port;
    private final HttpServer server;
    private final ExecutorService executor;
    private final long startedAt = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    private TrackServer(int port) throws IOException {
        this.port = port;
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TrackServer");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public static synchronized TrackServer start() {
        if (instance == null) {
            final TrackServer[] created = new TrackServer[1];
            final IOException[] failure = new IOException[1];
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        created[0] = new TrackServer(Integer.getInteger("tracks.port", 18470));
                        created[0].server.start();
                    } catch (IOException e) {
                        failure[0] = e;
                    }
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] instanceof java.net.BindException) {
                return null; // the port is served already, by another run's server
            }
            if (created[0] == null || failure[0] != null) {
                throw new IllegalStateException("TrackServer could not start", failure[0]);
            }
            instance = created[0];
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/tracks/") && path.endsWith(".wav") && path.indexOf('/', 8) < 0) {
                String name = path.substring(8, path.length() - 4);
                send(exchange, 200, "audio/wav", wav(frequencyOf(name), TRACK_SECONDS));
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                // The status body follows the SHOUTcast 7.html field order: current listeners,
                // stream status, peak listeners, max listeners, unique listeners, bitrate, song
                // title. Unlike a SHOUTcast server, this stub always reports stream status as 1.
                // It counts unique listeners as every distinct client address that has ever
                // connected, since addresses are never removed from clients.
                String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + CAPACITY + ","
                        + clients.size() + "," + BITRATE + "," + titleOf(currentFrequency()) + "</body></html>";
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.wav")) {
                send(exchange, 200, "text/html", "<html><body>Not a track</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String playlist() {
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        for (String name : new String[] { "remote_two", "remote_three" }) {
            s.append("#EXTINF:").append(TRACK_SECONDS).append(',').append(titleOf(frequencyOf(name))).append('\n');
            s.append("http://localhost:").append(port).append("/tracks/").append(name).append(".wav\n");
        }
        return s.toString();
    }

    /**
     * Writes the current tone as raw samples at the stream's pace until the client leaves or
     * STREAM_MILLIS have passed, counting the client as a listener meanwhile.
     */
    private void stream(HttpExchange exchange) throws IOException {
        // A SHOUTcast stream served as audio/mpeg carries MP3 frames. This stub sends raw 16-bit
        // little-endian PCM under that type, and it sets no icy-metaint header, so no title
        // metadata is sent inside the stream.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "TrackServer stream");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-pub", "0");
        exchange.sendResponseHeaders(200, 0);
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        // CAPACITY is only reported, never checked, so a 33rd listener is still served. A
        // SHOUTcast server refuses listeners beyond its maximum.
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        long sample = 0;
        try {
            OutputStream out = exchange.getResponseBody();
            int samples = SAMPLE_RATE * CHUNK_MILLIS / 1000;
            while (System.currentTimeMillis() < end) {
                out.write(samples(currentFrequency(), sample, samples));
                out.flush();
                sample += samples;
                Thread.sleep(CHUNK_MILLIS);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private int currentFrequency() {
        long slot = (System.currentTimeMillis() - startedAt) / TONE_MILLIS;
        return STREAM_FREQUENCIES[(int) (slot % STREAM_FREQUENCIES.length)];
    }

    static int frequencyOf(String name) {
        return 300 + Math.floorMod(name.hashCode(), 600);
    }

    static String titleOf(int frequency) {
        return "Tone " + frequency + " Hz";
    }

    private static byte[] samples(int frequency, long first, int count) {
        ByteBuffer b = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * (first + i) / SAMPLE_RATE)));
        }
        return b.array();
    }

    static byte[] wav(int frequency, int seconds) {
        byte[] data = samples(frequency, 0, SAMPLE_RATE * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) CHANNELS);
        b.putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND).putShort((short) (CHANNELS * BITS_PER_SAMPLE / 8)).putShort((short) BITS_PER_SAMPLE);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return b.array();
    }
}
