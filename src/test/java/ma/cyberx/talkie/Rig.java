/*
 * Harness shared by the test classes. The constructor installs the keystore stub, grants the given
 * permissions and attaches to the shared StubServer. It then starts the activity with WebSide,
 * logs the user in and stores the session cookie in CookieManager for the server URL. Tests call
 * plug-in methods with call, wait for server log lines with line, move the app with hide and show,
 * and read notifications with notes. close shuts every Peer socket, then the service and the
 * activity. Peer opens extra Socket.IO clients as other users and records what they receive.
 */
package ma.cyberx.talkie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

/** The app under test, started and signed in as the web app does, and other users' clients. */
final class Rig {
    /**
     * setKeys options holding a single version-1 key for channel g:g2, as base64 text.
     */
    static final String KEYS = "{keys: {'g:g2': {'1': 'AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8='}}}";
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server;
    final WebSide web;
    final String cookie;
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Index into server.lines() of the first line not yet consumed. It is set at construction so
     * lines left by earlier tests on the shared server are skipped, and it only moves forward.
     */
    private int seen;

    Rig(String user, String... permissions) throws Exception {
        AndroidKeyStoreStub.install();
        shadowOf(app).grantPermissions(permissions);
        server = StubServer.get();
        seen = server.lines().size();
        web = WebSide.start();
        cookie = server.login(user);
        // The session cookie is stored for the server URL before any configure; ServiceTest swaps
        // it for an unknown one to get a refused connection.
        CookieManager.getInstance().setCookie(server.url, cookie);
    }

    JSONObject call(String method, String options) throws Exception {
        return web.call(method, new JSONObject(options));
    }

    /** configure as the web app calls it, then waits for the service's connection. */
    void configure(String user) throws Exception {
        call("configure", "{serverUrl:'" + server.url + "/', userId:'" + user + "'}");
        // Blocks until the server logs '<user> connect', so callers continue only once the
        // service's socket is up.
        line(user + " connect");
    }

    /** Waits for the next line of the stand-in that starts so; fails after 5 s. */
    String line(String start) throws Exception {
        // A one-element array lets the lambda hand the match out, since captured locals must be
        // effectively final.
        String[] found = new String[1];
        web.await(() -> {
            List<String> lines = server.lines();
            for (int i = seen; i < lines.size() && found[0] == null; i++) {
                if (lines.get(i).startsWith(start)) {
                    found[0] = lines.get(i);
                    seen = i + 1;
                }
            }
            return found[0] != null;
        }, 5000);
        // await gives up after 5000 ms, so this throw turns a timeout into a failure naming the
        // prefix.
        if (found[0] == null) throw new AssertionError("no server line: " + start);
        return found[0];
    }

    void show() throws Exception {
        // restart then resume brings the stopped activity back to the front; pump lets the app and
        // service react before the caller checks anything.
        web.activity.restart().resume();
        web.pump();
    }

    void hide() throws Exception {
        // pause then stop sends the activity to the background, as leaving the app does.
        web.activity.pause().stop();
        web.pump();
    }

    /** The notifications shown, sorted, each "title | text → channel it opens"; the listening one by its channel. */
    List<String> notes() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The listening notification is found by its id so its title can be rewritten. The first
        // word is replaced by the notification channel id, so a title 'X · Équipe A' on channel
        // listening reads 'listening · Équipe A' whatever X is.
        Notification listen = shadowOf(nm).getNotification(TalkieNotifications.LISTEN_ID);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            if (n == listen) title = n.getChannelId() + title.replaceFirst("\\S+", "");
            out.add(title + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " → " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra(TalkieNotifications.EXTRA_CHANNEL));
        }
        // Natural ordering makes the list independent of the order in which notifications were
        // posted.
        out.sort(null);
        return out;
    }

    /** A private field of target, declared by owner. */
    static Object field(Class<?> owner, String name, Object target) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        // setAccessible allows reading a private field. owner must be the declaring class, since
        // getDeclaredField does not search superclasses.
        f.setAccessible(true);
        return f.get(target);
    }

    void close() throws Exception {
        // Peers disconnect first so no more events arrive; then the service stops and the activity
        // is destroyed, each followed by pump so its callbacks run before the next test.
        for (Peer p : peers) p.socket.close();
        TalkieService.stop(app);
        web.pump();
        web.activity.pause().stop().destroy();
        web.pump();
    }

    /** Another user's client on the stand-in, keeping every event it receives. */
    static final class Peer {
        final Socket socket;
        final List<Object[]> got = Collections.synchronizedList(new ArrayList<>());

        Peer(Rig rig, String user) throws Exception {
            // Websocket-only transport, with the login cookie passed as a header because this
            // client does not use CookieManager.
            IO.Options o = IO.Options.builder().setTransports(new String[] { "websocket" })
                .setExtraHeaders(Collections.singletonMap("Cookie", Collections.singletonList(rig.server.login(user))))
                .build();
            socket = IO.socket(rig.server.url, o);
            // Each incoming event is stored as its raw args array, event name first. got is a
            // synchronized list because the socket's thread adds to it while the test thread
            // reads.
            socket.onAnyIncoming(args -> got.add(args));
            CompletableFuture<Boolean> up = new CompletableFuture<>();
            socket.once(Socket.EVENT_CONNECT, a -> up.complete(true));
            socket.connect();
            // Waits up to 5 s for the connect event; a timeout throws, so a peer is registered for
            // close only once connected.
            up.get(5, TimeUnit.SECONDS);
            rig.peers.add(this);
        }

        /** Emits and waits for the server's ack. */
        JSONObject ask(String event, String payload) throws Exception {
            CompletableFuture<JSONObject> ack = new CompletableFuture<>();
            // The first ack argument is taken as the JSONObject reply; the wait is bounded at 5 s.
            socket.emit(event, new JSONObject(payload), (Ack) a -> ack.complete((JSONObject) a[0]));
            return ack.get(5, TimeUnit.SECONDS);
        }

        void emit(String event, String payload) throws Exception {
            socket.emit(event, new JSONObject(payload));
        }

        List<Object[]> events(String name) {
            List<Object[]> out = new ArrayList<>();
            // Iterating a Collections.synchronizedList must be done while holding its lock.
            synchronized (got) {
                for (Object[] e : got) if (name.equals(e[0])) out.add(e);
            }
            return out;
        }
    }
}
