/*
 * Robolectric tests of the background TalkieService's session with the StubServer and of
 * TalkieMessagingService's push handling. A refused or revoked session must stop the service and
 * erase the saved user and keys. Events from other users become notifications only while the app
 * is hidden, and never for the user's own sends. Push messages act only once a user is saved and
 * the app is hidden. Server-side effects are read through rig.line, and notifications through
 * rig.notes filtered by shown.
 */
package ma.cyberx.talkie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service's connection to the server and the push messages (V1, V5, M1, M2). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Rig rig;

    @After
    public void close() throws Exception {
        rig.close();
    }

    /**
     * Waits up to 5 s for the service to stop. It then checks that freshly read settings have no
     * user and that a new KeyVault lacks the g:g2 key that Rig.KEYS stored.
     */
    private void assertWiped() throws Exception {
        assertTrue(rig.web.await(() -> !TalkieService.running, 5000));
        assertNull(new TalkieSettings(rig.app).userId());
        assertFalse(new KeyVault(rig.app).has("g:g2"));
    }

    @Test
    public void refusedSessionWipesKeysAndSettings() throws Exception {
        rig = new Rig("u1");
        // Replacing the login cookie with an unknown session makes the server refuse the service's
        // connection, which it logs as '- refused'.
        CookieManager.getInstance().setCookie(rig.server.url, "sid=0bad");
        rig.call("setKeys", Rig.KEYS);
        rig.call("configure", "{serverUrl: '" + rig.server.url + "', userId: 'u1'}");
        rig.line("- refused");
        assertWiped();
    }

    @Test
    public void revokedSessionWipesKeysAndSettings() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        rig.call("setKeys", Rig.KEYS);
        assertTrue(new KeyVault(rig.app).has("g:g2"));
        // Logging the cookie out on the server revokes the session while the service is connected
        // to it.
        rig.server.logout(rig.cookie);
        assertWiped();
    }

    /** Notifications shown for what others send, SOS alerts of the server aside. */
    private List<String> shown() {
        List<String> out = rig.notes();
        // Drops the listening notification and every note containing 'l'alerte', leaving rings,
        // messages and check-ins.
        out.removeIf(n -> n.startsWith("listening") || n.contains("l'alerte"));
        return out;
    }

    @Test
    public void whatOthersSendIsNotifiedWhileTheAppIsHidden() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        Rig.Peer sara = new Rig.Peer(rig, "u2");
        Rig.Peer self = new Rig.Peer(rig, "u1");
        sara.emit("ring", "{channel: 'g:g1'}");
        rig.line("u2 ring");
        self.emit("message:send", "{channel: 'g:g1', kind: 'TEXT', body: 'moi'}");
        rig.line("u1 message:send");
        // The condition is always false, so this simply waits 300 ms before checking that nothing
        // was notified while the app was visible.
        rig.web.await(() -> false, 300);
        assertEquals(List.of(), shown());

        // From here on the app is hidden, so other users' events must be notified.
        rig.hide();
        String[][] alerts = { { "u2", "SOS", "SOS : Sara" }, { "u3", "FALL", "Chute détectée : Youssef" },
            { "d1", "LONE", "Alerte travailleur isolé : Dispatch" } };
        for (String[] a : alerts) { // one at a time: two alerts may share a notification
            new Rig.Peer(rig, a[0]).emit("sos:trigger", "{kind: '" + a[1] + "'}");
            String note = a[2] + " | Touchez pour ouvrir l'alerte → null";
            // note doubles as the failure message if the alert never shows.
            assertTrue(note, rig.web.await(() -> rig.notes().contains(note), 5000));
        }
        sara.emit("ring", "{channel: 'g:g1'}");
        // A ring on u:u1, the user's own private channel, is shown as a private call opening u:u2,
        // the caller's side of the pair.
        sara.emit("ring", "{channel: 'u:u1'}");
        sara.emit("checkin:request", "{userId: 'u1'}");
        sara.emit("message:send", "{channel: 'g:g1', kind: 'TEXT', body: 'Bonjour'}");
        sara.emit("message:send", "{channel: 'u:u1', kind: 'VOICE', body: ''}");
        sara.emit("message:send", "{channel: 'g:g2', kind: 'IMAGE', body: 'la porte', announce: true}");
        self.emit("message:send", "{channel: 'g:g1', kind: 'TEXT', body: 'moi'}");
        rig.line("u1 message:send");
        // The user's own send is confirmed on the server, and then six notes are awaited. The
        // expected list has no 'moi' entry, so the user's own message is not notified. The list is
        // in Rig.notes' sorted order.
        rig.web.await(() -> shown().size() == 6, 5000);
        assertEquals(List.of(
            "Demande de pointage | Confirmez que tout va bien → null",
            "Sara (privé) | 🎤 Message vocal → u:u2",
            "Sara vous appelle | Appel privé → u:u2",
            "Sara vous appelle | Équipe A → g:g1",
            "Sara · Équipe A | Bonjour → g:g1",
            "📢 Sara · Sécurité | 📷 Photo — la porte → g:g2"), shown());

        sara.emit("message:send", "{channel: 'g:g1', kind: 'VIDEO', body: '', encrypted: true}");
        // An encrypted media message shows a locked-media text instead of its empty body, on the
        // same channel title.
        assertTrue(rig.web.await(() -> shown().contains("Sara · Équipe A | 🔒 Média chiffré → g:g1"), 5000));
    }

    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("t");
        // Arguments are read as key, value pairs; for example ('type','ring','channel','g:g1')
        // adds two data entries.
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    @Test
    public void pushMessagesNeedASignedInUserAndAHiddenApp() throws Exception {
        rig = new Rig("u1");
        TalkieMessagingService fcm = Robolectric.buildService(TalkieMessagingService.class).create().get();
        RemoteMessage ring = push("type", "ring", "title", "Appel", "body", "Équipe A", "channel", "g:g1");
        // With no user saved, a ptt push is ignored before and after hiding, and so is the ring.
        // This is shown by no started service and no notes.
        fcm.onMessageReceived(push("type", "ptt"));
        rig.hide();
        fcm.onMessageReceived(ring);
        assertNull(shadowOf(rig.app).getNextStartedService());
        assertEquals(List.of(), shown());

        // Saving a user straight into the settings is enough for pushes to act: the next ptt push
        // starts TalkieService.
        new TalkieSettings(rig.app).save(rig.server.url, "u1", true);
        fcm.onMessageReceived(push("type", "ptt"));
        assertEquals(TalkieService.class.getName(), shadowOf(rig.app).getNextStartedService().getComponent().getClassName());
        fcm.onMessageReceived(ring);
        fcm.onMessageReceived(push("type", "sos", "title", "SOS", "body", "Sara", "alertId", "a1"));
        fcm.onMessageReceived(push("type", "checkin", "title", "Pointage", "body", "Ça va ?"));
        fcm.onMessageReceived(push("type", "message", "title", "Sara", "body", "Bonjour", "channel", "u:u2"));
        // Sorted order; the sos push opens no channel, and neither does the checkin push.
        assertEquals(List.of("Appel | Équipe A → g:g1", "Pointage | Ça va ? → null",
            "SOS | Sara → null", "Sara | Bonjour → u:u2"), shown());
    }

    @Test
    public void newTokenIsSavedAndRegisteredWithTheSession() throws Exception {
        rig = new Rig("u1");
        TalkieMessagingService fcm = Robolectric.buildService(TalkieMessagingService.class).create().get();
        fcm.onNewToken("tok-0");
        // A token that arrives with no user saved is still kept under fcmToken in the 'talkie'
        // preferences.
        assertEquals("tok-0", rig.app.getSharedPreferences("talkie", 0).getString("fcmToken", null));
        new TalkieSettings(rig.app).save(rig.server.url, "u1", true);
        fcm.onNewToken("tok-1");
        // With a user saved, the new token is registered on the server as an Android FCM token, as
        // the server's log line shows.
        assertEquals("u1 push:register {\"platform\":\"ANDROID\",\"kind\":\"FCM\",\"token\":\"tok-1\"}",
            rig.line("u1 push:register"));
        rig.call("stop", "{}");
        // stop clears the user and keys but keeps the stored token.
        assertEquals("tok-1", rig.app.getSharedPreferences("talkie", 0).getString("fcmToken", null));
    }
}
