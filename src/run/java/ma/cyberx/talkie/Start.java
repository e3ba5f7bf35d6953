/*
 * The README's start command (not a test): starts the server stand-in, starts MainActivity under Robolectric,
 * signs a user in (the session cookie goes into the web view's CookieManager), posts each
 * call of an example file through the bridge as the web view's JavaScript does, and prints each
 * reply and each event that comes back. The file is a JSON array of {method, options}; "$SERVER"
 * in it stands for the stand-in's address, "$USER" for the signed-in user.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dexample=FILE] [-Duser=ID]
 */
package ma.cyberx.talkie;

import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] EVENTS = { "pttKey", "fall", "status", "appState", "openChannel" };

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        StubServer server = StubServer.get();
        String user = System.getProperty("user", "u1");
        String file = System.getProperty("example", "examples/talkie.json");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")
            .replace("$SERVER", server.url).replace("$USER", user));

        WebSide web = WebSide.start();
        // The web app signs in once it is loaded (Capacitor drops session cookies at start).
        CookieManager.getInstance().setCookie(server.url, server.login(user));
        for (String event : EVENTS) web.listen(event);
        web.pump();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            JSONObject options = call.optJSONObject("options");
            System.out.println("→ Talkie." + method + " " + (options != null ? options : "{}"));
            String id = web.post(method, options != null ? options : new JSONObject());
            JSONObject reply = web.reply(id, 5000);
            web.await(() -> false, 300);
            if (reply == null) {
                System.out.println("← (no reply)");
            } else if (reply.optBoolean("success")) {
                System.out.println("← " + (reply.isNull("data") ? "ok" : reply.opt("data")));
            } else {
                System.out.println("← rejected: " + reply.optJSONObject("error").optString("message"));
            }
            printEvents(web);
        }
        web.activity.pause().stop().destroy();
        web.await(() -> false, 500);
        printEvents(web);
    }

    private int shown;

    /** Prints the events that came back since the last call. */
    private void printEvents(WebSide web) {
        List<JSONObject> received = web.received();
        for (; shown < received.size(); shown++) {
            JSONObject m = received.get(shown);
            String event = web.eventOf(m);
            if (event != null && !m.isNull("data")) {
                System.out.println("⚡ " + event + " " + m.optJSONObject("data"));
            }
        }
    }
}
