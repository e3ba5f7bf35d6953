/*
 * Robolectric tests of push-to-talk transmission by TalkieService. A fake microphone feeds
 * AudioRecord, the app is hidden, and a second Socket.IO client as u2 records the ptt:start,
 * ptt:audio and ptt:end events the server relays. Talk is pressed and released through
 * TalkieService.pttDown and pttUp, the listening notification's action, the headset media session,
 * rugged-device broadcasts and the floating bubble. The tests check sealing with the channel's
 * newest key, each refusal's toast, preemption by another user, and audio routing. Talking state
 * is read from the listening notification's text through rig.notes.
 */
package ma.cyberx.talkie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Talking: the transmitter and its triggers (V3, V4), audio routes (V7), the app coming to the front (V8). */
@RunWith(RobolectricTestRunner.class)
public class TransmitTest {
    /**
     * The listening notification as Rig.notes formats it while transmitting on Équipe A.
     */
    private static final String TALKING = "listening · Équipe A | En émission sur Équipe A → null";
    private Rig rig;
    private Rig.Peer sara;

    /** The microphone: 40 ms of bytes 0, 1, 2… each read, as fast as a real one. */
    private static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
            LockSupport.parkNanos(40_000_000);
            // Byte k of a read holds (byte) k, wrapping to signed values; for example, position
            // 200 holds -56. firstChunk and the decrypted packet are checked against exactly this
            // pattern.
            for (int i = 0; i < size; i++) b[off + i] = (byte) i;
            return size;
        }
    };

    /**
     * The microphone source is set before the service can open it, and RECORD_AUDIO is granted in
     * the Rig constructor. The app is hidden because bringing it to the front stops a background
     * transmission. The u2 peer joins last, so its recorded events start clean.
     */
    private void start(String channel) throws Exception {
        ShadowAudioRecord.setSource(MIC);
        rig = new Rig("u1", Manifest.permission.RECORD_AUDIO);
        rig.configure("u1");
        rig.call("setTalkChannel", "{channel: '" + channel + "', name: 'Équipe A'}");
        rig.hide();
        sara = new Rig.Peer(rig, "u2");
    }

    @After
    public void close() throws Exception {
        // The audio source is static on ShadowAudioRecord, so it is cleared to keep it from
        // reaching other tests.
        ShadowAudioRecord.clearSource();
        rig.close();
    }

    private boolean await(java.util.function.BooleanSupplier condition) throws Exception {
        return rig.web.await(condition, 5000);
    }

    private void down() {
        // Presses talk through the service's static entry point, tagged as a hardware key source.
        TalkieService.pttDown(rig.app, TalkieKeys.SRC_KEY);
    }

    private void up() {
        TalkieService.pttUp(rig.app, TalkieKeys.SRC_KEY);
    }

    /** Waits until Sara has received at least n of these events. */
    private boolean sent(String event, int n) throws Exception {
        return await(() -> sara.events(event).size() >= n);
    }

    private boolean talking() {
        return rig.notes().contains(TALKING);
    }

    private byte[] firstChunk() {
        // Index 0 of the recorded args is the event name; the audio bytes are the third item.
        return (byte[]) sara.events("ptt:audio").get(0)[2];
    }

    @Test
    public void talkingSendsTheMicrophoneOnTheTalkChannel() throws Exception {
        start("g:g1");
        down();
        assertTrue(sent("ptt:audio", 2));
        // ptt:start's header names the sender and gives the group id without its 'g:' prefix.
        JSONObject header = (JSONObject) sara.events("ptt:start").get(0)[1];
        assertEquals("u1", header.getString("senderId"));
        assertEquals("g1", header.getString("groupId"));
        byte[] chunk = firstChunk();
        for (int i = 0; i < chunk.length; i++) assertEquals((byte) i, chunk[i]);
        assertTrue(talking());

        up();
        assertTrue(sent("ptt:end", 1));
        assertEquals("end", ((JSONObject) sara.events("ptt:end").get(0)[1]).getString("reason"));
        assertTrue(rig.notes().contains("listening · Équipe A | À l'écoute → null"));

        down();
        assertTrue(await(this::talking));
        rig.show(); // the app coming to the front stops a background transmission
        assertTrue(sent("ptt:end", 2));
    }

    @Test
    public void endToEndTalkIsSealedWithTheChannelsNewestKey() throws Exception {
        start("g:g2");
        // Two keys for g:g2, versions 1 and 2; transmission must seal with version 2.
        rig.call("setKeys", "{keys: {'g:g2': {'1': 'AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=', "
            + "'2': 'AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI='}}}");
        down();
        assertTrue(sent("ptt:audio", 1));
        assertTrue(((JSONObject) sara.events("ptt:start").get(0)[1]).getBoolean("e2e"));
        byte[] packet = firstChunk();
        // The packet starts with the key version as a 4-byte big-endian int, ByteBuffer's default
        // order; here it is 2.
        assertEquals(2, java.nio.ByteBuffer.wrap(packet).getInt());
        // A KeyVault built on the same app opens the packet back into the microphone bytes.
        byte[] plain = new KeyVault(rig.app).open("g:g2", packet);
        for (int i = 0; i < plain.length; i++) assertEquals((byte) i, plain[i]);
        up();
    }

    private void assertRefused(String text) throws Exception {
        // Toasts are reset first so an older toast cannot satisfy the wait. The press is then
        // awaited to show this text, and no transmission may have begun.
        ShadowToast.reset();
        down();
        assertTrue(text, await(() -> text.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(talking());
    }

    private void server(String signal) throws Exception {
        // Finds the child process running stubs/server.js and sends it a signal with kill. -STOP
        // freezes it so it answers nothing, and -CONT resumes it.
        long pid = ProcessHandle.current().children()
            .filter(p -> p.info().commandLine().orElse("").contains("stubs/server.js")).findFirst().get().pid();
        new ProcessBuilder("kill", signal, String.valueOf(pid)).start().waitFor();
    }

    @Test
    public void eachRefusalShowsItsReason() throws Exception {
        start("g:g1");
        // An empty options object clears the talk channel.
        rig.call("setTalkChannel", "{}");
        assertRefused("Aucun canal de parole choisi");
        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        shadowOf(rig.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertRefused("Accès au micro refusé");
        shadowOf(rig.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // u2 holds the floor on g:g1 first. The txId returned in the ack is later emitted with
        // ptt:end to release it.
        String held = sara.ask("ptt:start", "{channel: 'g:g1'}").getString("txId");
        assertRefused("Canal occupé : Sara parle");
        sara.socket.emit("ptt:end", held);

        rig.call("setTalkChannel", "{channel: 'g:g2', name: 'Sécurité'}");
        // No key was given for g:g2 in this test, so talk is refused; the server still logs a
        // ptt:end from u1 afterwards.
        assertRefused("Clé de chiffrement absente pour ce canal");
        rig.line("u1 ptt:end");

        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        server("-STOP");
        try {
            down();
            // With the server frozen, advancing the main looper by 5 s ends the wait for the
            // server's answer, giving the 'not responding' toast. The finally block resumes the
            // server even if the assert fails, so later steps and close still reach it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals("Le serveur ne répond pas", ShadowToast.getTextOfLatestToast());
        } finally {
            server("-CONT");
        }
        rig.line("u1 ptt:end"); // the late grant is given back
    }

    @Test
    public void talkingWithoutAConnectionIsRefused() throws Exception {
        rig = new Rig("u1", Manifest.permission.RECORD_AUDIO);
        CookieManager.getInstance().setCookie("http://127.0.0.1:9", "sid=1");
        rig.call("configure", "{serverUrl: 'http://127.0.0.1:9', userId: 'u1'}");
        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        rig.hide();
        assertRefused("Hors ligne");
    }

    /** Android refuses a microphone service started from the background. */
    @Implements(Service.class)
    public static class NoBackgroundMic extends ShadowService {
        @Implementation
        protected void startForeground(int id, Notification n, int type) throws Exception {
            if ((type & 128) != 0) throw new SecurityException("background microphone");
            super.startForeground(id, n, type);
        }
    }

    @Test
    @Config(shadows = NoBackgroundMic.class)
    public void aServiceStartedInTheBackgroundCannotTalk() throws Exception {
        rig = new Rig("u1", Manifest.permission.RECORD_AUDIO);
        // Hiding before configure means the service starts while the app is in the background,
        // which is the case this shadow's refusal applies to.
        rig.hide();
        rig.configure("u1");
        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        assertRefused("Micro indisponible en arrière-plan : ouvrez l'application");
    }

    @Test
    public void aDispatchersPreemptionStopsTheTransmitter() throws Exception {
        start("g:g1");
        down();
        assertTrue(sent("ptt:audio", 1));
        // Another user, d1, taking the floor on the same channel ends this transmission. The
        // notification then names who is talking, and u2 sees exactly one ptt:end.
        new Rig.Peer(rig, "d1").ask("ptt:start", "{channel: 'g:g1'}");
        assertTrue(await(() -> !talking()));
        assertTrue(rig.notes().contains("listening · Équipe A | Dispatch parle sur Équipe A → null"));
        assertEquals(1, sara.events("ptt:end").size());
    }

    private void touch(View v, int action, float x) {
        // One touch at (x, 0) timed at uptimeMillis, followed by idling the main looper so the
        // handlers the view posts run.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The floating bubble's window, or null. */
    private ViewGroup bubble() {
        // The bubble is taken to be the first LinearLayout among the windows the shadow
        // WindowManager holds.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(rig.app.getSystemService(WindowManager.class))).getViews()) {
            if (v instanceof LinearLayout) return (ViewGroup) v;
        }
        return null;
    }

    @Test
    public void theBubbleTalksInBothModesAndKeepsWhereItIsDragged() throws Exception {
        // Grants overlay drawing so the bubble window can be added once the bubble option is on.
        ShadowSettings.setCanDrawOverlays(true);
        start("g:g1");
        rig.call("setPttOptions", "{bubble: true}");
        rig.web.pump();
        View button = bubble().getChildAt(0);
        // In push mode, pressing the bubble starts talking and releasing it ends the transmission.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(sent("ptt:audio", 1));
        touch(button, MotionEvent.ACTION_UP, 0);
        assertTrue(sent("ptt:end", 1));

        rig.call("setPttOptions", "{mode: 'toggle'}");
        // In toggle mode one full tap starts talking and the next full tap stops it.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        assertTrue(await(this::talking));
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        assertTrue(sent("ptt:end", 2));

        int x = ((WindowManager.LayoutParams) bubble().getLayoutParams()).x;
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_MOVE, 100);
        touch(button, MotionEvent.ACTION_UP, 100);
        // A 100 px drag moves the window and saves its new x, without transmitting; for example, a
        // window at x 40 saves bubbleX 140.
        assertEquals(x + 100, new TalkieSettings(rig.app).bubbleX());
        assertFalse(talking());

        rig.show();
        // Bringing the app to the front removes the bubble window.
        assertEquals(null, bubble());
    }

    private void headset(int action) throws Exception {
        // Reaches the running service's private media session by reflection, then the callback
        // held inside its wrapper. It feeds that callback a media-button intent carrying a
        // headset-hook key event.
        Object session = Rig.field(TalkieService.class, "media", rig.web.service());
        Object handler = Rig.field(android.media.session.MediaSession.class, "mCallback", session);
        ((android.media.session.MediaSession.Callback) Rig.field(handler.getClass(), "mCallback", handler)).onMediaButtonEvent(
            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    @Test
    public void notificationHeadsetAndRuggedButtonsTalk() throws Exception {
        start("g:g1");
        for (boolean talks : new boolean[] { true, false }) { // the listening notification's Talk / Stop
            // The first action of the listening notification flips talk: the first send starts it,
            // the second stops it.
            shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(TalkieNotifications.LISTEN_ID).actions[0].actionIntent.send();
            assertTrue(await(() -> talking() == talks));
        }

        rig.call("setPttOptions", "{headset: true}");
        headset(KeyEvent.ACTION_DOWN);
        assertTrue(await(this::talking));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        headset(KeyEvent.ACTION_UP); // a short tap: the release is dropped
        assertTrue(talking());
        // Because the quick release was dropped, talking goes on until this second press stops it.
        headset(KeyEvent.ACTION_DOWN);
        assertTrue(await(() -> !talking()));

        for (String[] pair : TalkieKeys.RUGGED_ACTIONS) {
            // Each pair holds a press action and a release action, sent as plain broadcasts.
            rig.app.sendBroadcast(new Intent(pair[0]));
            assertTrue(pair[0], await(this::talking));
            rig.app.sendBroadcast(new Intent(pair[1]));
            assertTrue(pair[1], await(() -> !talking()));
        }
    }

    @Test
    public void theChosenRouteHoldsWhileTalkingAndNormalReturnsAfter() throws Exception {
        start("g:g1");
        AudioManager am = rig.app.getSystemService(AudioManager.class);
        AudioDeviceInfo sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // Only a Bluetooth SCO device is offered for communication.
        shadowOf(am).setAvailableCommunicationDevices(List.of(sco));
        for (String route : new String[] { "bluetooth", "speaker" }) {
            rig.call("setPttOptions", "{audioRoute: '" + route + "'}");
            down();
            assertTrue(await(this::talking) && sent("ptt:audio", 1));
            boolean bt = route.equals("bluetooth");
            // The bluetooth route uses communication mode with the SCO device, while speaker keeps
            // normal mode; after release both are back to normal.
            assertEquals(bt ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL, am.getMode());
            if (bt) assertEquals(sco, am.getCommunicationDevice());
            up();
            assertTrue(await(() -> !talking()));
            assertEquals(AudioManager.MODE_NORMAL, am.getMode());
            // Clears u2's recorded events so the next route's sent check waits for fresh audio.
            sara.got.clear();
        }
    }
}
