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

    private void assertWiped() throws Exception {
        rig.web.await(() -> !TalkieService.running, 5000);
        assertFalse(TalkieService.running);
        assertNull(new TalkieSettings(rig.app).userId());
        assertFalse(new KeyVault(rig.app).has("g:g2"));
    }

    @Test
    public void refusedSessionWipesKeysAndSettings() throws Exception {
        rig = new Rig("u1");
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
        rig.server.logout(rig.cookie);
        assertWiped();
    }

    /** Notifications shown for what others send. */
    private List<String> shown() {
        List<String> out = rig.notes();
        out.removeIf(n -> n.startsWith("PrivoTalk"));
        return out;
    }

    @Test
    public void whatOthersSendIsNotifiedWhileTheAppIsHidden() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        Rig.Peer sara = new Rig.Peer(rig, "u2");
        Rig.Peer self = new Rig.Peer(rig, "u1");
        sara.emit("ring", "{channel: 'g:g1'}");
        self.emit("message:send", "{channel: 'g:g1', kind: 'TEXT', body: 'moi'}");
        rig.line("u2 ring");
        rig.line("u1 message:send");
        rig.web.await(() -> false, 300);
        assertEquals(List.of(), shown());

        rig.hide();
        sara.emit("ring", "{channel: 'g:g1'}");
        sara.emit("ring", "{channel: 'u:u1'}");
        sara.emit("sos:trigger", "{kind: 'SOS'}");
        new Rig.Peer(rig, "u3").emit("sos:trigger", "{kind: 'FALL'}");
        new Rig.Peer(rig, "d1").emit("sos:trigger", "{kind: 'LONE'}");
        sara.emit("checkin:request", "{userId: 'u1'}");
        sara.emit("message:send", "{channel: 'g:g1', kind: 'TEXT', body: 'Bonjour'}");
        sara.emit("message:send", "{channel: 'u:u1', kind: 'VOICE', body: ''}");
        sara.emit("message:send", "{channel: 'g:g2', kind: 'IMAGE', body: 'la porte', announce: true}");
        self.emit("message:send", "{channel: 'g:g1', kind: 'TEXT', body: 'moi'}");
        rig.line("u1 message:send");
        rig.web.await(() -> shown().size() == 9, 5000);
        assertEquals(List.of(
            "Alerte travailleur isolé : Dispatch | Touchez pour ouvrir l'alerte → null",
            "Chute détectée : Youssef | Touchez pour ouvrir l'alerte → null",
            "Demande de pointage | Confirmez que tout va bien → null",
            "SOS : Sara | Touchez pour ouvrir l'alerte → null",
            "Sara (privé) | 🎤 Message vocal → u:u2",
            "Sara vous appelle | Appel privé → u:u2",
            "Sara vous appelle | Équipe A → g:g1",
            "Sara · Équipe A | Bonjour → g:g1",
            "📢 Sara · Sécurité | 📷 Photo — la porte → g:g2"), shown());

        sara.emit("message:send", "{channel: 'g:g1', kind: 'VIDEO', body: '', encrypted: true}");
        rig.web.await(() -> shown().contains("Sara · Équipe A | 🔒 Média chiffré → g:g1"), 5000);
        assertTrue(shown().contains("Sara · Équipe A | 🔒 Média chiffré → g:g1"));
    }

    @Test
    public void pushMessagesNeedASignedInUserAndAHiddenApp() throws Exception {
        rig = new Rig("u1");
        TalkieMessagingService fcm = Robolectric.buildService(TalkieMessagingService.class).create().get();
        RemoteMessage ptt = new RemoteMessage.Builder("t").addData("type", "ptt").build();
        RemoteMessage ring = new RemoteMessage.Builder("t").addData("type", "ring")
            .addData("title", "Appel").addData("body", "Équipe A").addData("channel", "g:g1").build();
        fcm.onMessageReceived(ptt);
        rig.hide();
        fcm.onMessageReceived(ring);
        assertNull(shadowOf(rig.app).getNextStartedService());
        assertEquals(List.of(), shown());

        new TalkieSettings(rig.app).save(rig.server.url, "u1", true);
        fcm.onMessageReceived(ptt);
        assertEquals(TalkieService.class.getName(), shadowOf(rig.app).getNextStartedService().getComponent().getClassName());
        fcm.onMessageReceived(ring);
        fcm.onMessageReceived(new RemoteMessage.Builder("t").addData("type", "sos")
            .addData("title", "SOS").addData("body", "Sara").addData("alertId", "a1").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("t").addData("type", "checkin")
            .addData("title", "Pointage").addData("body", "Ça va ?").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("t").addData("type", "message")
            .addData("title", "Sara").addData("body", "Bonjour").addData("channel", "u:u2").build());
        assertEquals(List.of("Appel | Équipe A → g:g1", "Pointage | Ça va ? → null",
            "SOS | Sara → null", "Sara | Bonjour → u:u2"), shown());
    }

    @Test
    public void newTokenIsSavedAndRegisteredWithTheSession() throws Exception {
        rig = new Rig("u1");
        TalkieMessagingService fcm = Robolectric.buildService(TalkieMessagingService.class).create().get();
        fcm.onNewToken("tok-0");
        assertEquals("tok-0", rig.app.getSharedPreferences("talkie", 0).getString("fcmToken", null));
        new TalkieSettings(rig.app).save(rig.server.url, "u1", true);
        fcm.onNewToken("tok-1");
        assertEquals("u1 push:register {\"platform\":\"ANDROID\",\"kind\":\"FCM\",\"token\":\"tok-1\"}",
            rig.line("u1 push:register"));
        rig.call("stop", "{}");
        assertEquals("tok-1", rig.app.getSharedPreferences("talkie", 0).getString("fcmToken", null));
    }
}
