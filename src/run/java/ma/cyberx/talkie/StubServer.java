/*
 * Starts the server stand-in (node stubs/server.js) on 127.0.0.1 once per run, echoes what it
 * prints, and signs users in and out over its HTTP API as the web app does.
 */
package ma.cyberx.talkie;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class StubServer {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static StubServer running;

    public final String url;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private StubServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        Process node = new ProcessBuilder("node", "stubs/server.js", String.valueOf(port))
            .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
        CountDownLatch up = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[server] " + line);
                    lines.add(line);
                    if (line.startsWith("listening")) up.countDown();
                }
            } catch (Exception ignored) {
            }
        }, "stub-server-output");
        reader.setDaemon(true);
        reader.start();
        if (!up.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("server stand-in did not start");
    }

    /** The stand-in of this run, started on first use. */
    public static synchronized StubServer get() throws Exception {
        if (running == null) running = new StubServer();
        return running;
    }

    /** Lines the stand-in printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Signs a user in as the web app does; returns the session cookie ("sid=…"). */
    public String login(String userId) throws Exception {
        String cookie = post("/api/auth/login", null, "{\"userId\":\"" + userId + "\"}");
        if (cookie == null) throw new IllegalStateException("login refused for " + userId);
        return cookie.split(";")[0];
    }

    /** Ends a session; the stand-in tells its sockets session:revoked. */
    public void logout(String cookie) throws Exception {
        post("/api/auth/logout", cookie, "{}");
    }

    /**
     * Posts JSON and returns the Set-Cookie answered. OkHttp keeps no cookies, unlike
     * HttpURLConnection, whose cookies Capacitor hands to the web view's store.
     */
    private String post(String path, String cookie, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(url + path)
            .post(RequestBody.create(MediaType.parse("application/json"), json));
        if (cookie != null) request.header("Cookie", cookie);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.header("Set-Cookie");
        }
    }
}
