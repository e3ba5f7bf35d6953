/*
 * Robolectric tests that drive the host activity and the Talkie plug-in through WebSide, the way
 * the web page would. They check the saved TalkieSettings, the TalkieService running flag, started
 * activities, posted notifications and the events pushed back to the page. Each test builds a
 * fresh Rig, which signs user u1 into the StubServer and starts the activity, and close() tears it
 * down after every test. Plug-in calls go out through rig.call or web.post. web.pump lets queued
 * main-thread work and pushed events arrive before assertions read web.received().
 */
package ma.cyberx.talkie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The host activity and the plug-in's calls and events (S1, P1, P2, P5–P8, P10). */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    private Rig rig;

    @After
    public void close() throws Exception {
        rig.close();
    }

    /**
     * Gives, in arrival order, the data payload as JSON text of each received message with this
     * event name. Messages whose data is missing or JSON null are skipped, because isNull is true
     * for both, so an event never seen yields an empty list.
     */
    private List<String> events(String name) {
        List<String> out = new ArrayList<>();
        for (JSONObject m : rig.web.received()) {
            if (name.equals(rig.web.eventOf(m)) && !m.isNull("data")) out.add(m.optJSONObject("data").toString());
        }
        return out;
    }

    @Test
    public void activityLoadsThePluginAndHandsItsKeys() throws Exception {
        rig = new Rig("u1");
        assertTrue(rig.web.bridge.getPlugin("Talkie").getInstance() instanceof TalkiePlugin);
        rig.web.listen("pttKey");
        rig.call("setPttOptions", "{hwKey: 24}");
        MainActivity activity = rig.web.activity.get();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 24)));
        // This is an auto-repeat of the held key 24 (repeat count 1). It is still consumed, but
        // the expected list below has a single down:true, so a repeat must not emit a second
        // pttKey event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 24, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 24)));
        // Any key other than the configured one falls through to normal dispatch, hence false.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 25)));
        rig.web.pump();
        assertEquals(List.of("{\"down\":true}", "{\"down\":false}"), events("pttKey"));
    }

    @Test
    public void configureSavesTheSessionAndStartsOrStopsTheService() throws Exception {
        rig = new Rig("u1");
        // A missing userId makes configure fail, with the French message checked below as
        // error.message.
        JSONObject refused = rig.call("configure", "{serverUrl: 'http://x'}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("serverUrl et userId sont requis", refused.getJSONObject("error").getString("message"));

        // rig.configure also waits for the server's 'u1 connect' line, so TalkieService.running is
        // already true when read here.
        rig.configure("u1");
        TalkieSettings s = new TalkieSettings(rig.app);
        assertEquals(rig.server.url, s.serverUrl());
        assertEquals("u1", s.userId());
        assertTrue(TalkieService.running);

        // Configuring again with background false turns the service off; the pump lets that stop
        // run before the flag is read.
        rig.call("configure", "{serverUrl: '" + rig.server.url + "', userId: 'u1', background: false}");
        rig.web.pump();
        assertFalse(new TalkieSettings(rig.app).background());
        assertFalse(TalkieService.running);
    }

    @Test
    public void settingsAreSavedReadBackAndReappliedToTheService() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        rig.call("setPttOptions", "{mode: 'toggle', hwKey: 79, audioRoute: 'bluetooth'}");
        // Only fall is named here, yet the expected string also carries the mode, key and route
        // from the previous call. Each call therefore updates just the keys it names, and the data
        // returned is the whole state; bubble stays false as it was never set.
        JSONObject st = rig.call("setPttOptions", "{fall: true}").getJSONObject("data");
        assertEquals("toggle 79 bluetooth true false",
            st.get("mode") + " " + st.get("hwKey") + " " + st.get("audioRoute") + " " + st.get("fall") + " " + st.get("bubble"));
        assertFalse(st.getString("hwKeyName").isEmpty());
        // status must return the same state object as setPttOptions, compared as JSON text.
        assertEquals(st.toString(), rig.call("status", "{}").getJSONObject("data").toString());

        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        rig.call("setChannelPrefs", "{prefs: {'g:g1': {volume: 80, muted: true}}}");
        TalkieSettings s = new TalkieSettings(rig.app);
        assertEquals("g:g1", s.talkChannel());
        assertEquals(80, s.channelPrefs().getJSONObject("g:g1").getInt("volume"));
        rig.web.pump();
        // Rig.notes rebuilds the listening title from its channel id plus the title without its
        // first word. This checks that the talk channel's name reached the running service's
        // notification.
        assertTrue(rig.notes().contains("listening · Équipe A | À l'écoute → null"));
    }

    @Test
    public void stopSignsOut() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        rig.call("setKeys", Rig.KEYS);
        rig.call("setPttOptions", "{mode: 'toggle'}");
        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        // Before stop, the running service's vault holds the key that setKeys gave for g:g2.
        assertTrue(rig.web.service().vault().has("g:g2"));

        JSONObject st = rig.call("stop", "{}").getJSONObject("data");
        rig.web.pump();
        // stop answers with the state after reset: the mode is push again although toggle was set
        // just before.
        assertEquals("push", st.getString("mode"));
        assertFalse(TalkieService.running);
        TalkieSettings s = new TalkieSettings(rig.app);
        assertNull(s.userId());
        assertNull(s.talkChannel());
        // A new KeyVault built on the app no longer finds g:g2, so stop erased the stored keys,
        // not only the service's copy.
        assertFalse(new KeyVault(rig.app).has("g:g2"));
    }

    @Test
    public void learnKeyTakesTheNextKeyPressedWithin15Seconds() throws Exception {
        rig = new Rig("u1");
        String first = rig.web.post("learnKey", new JSONObject());
        rig.web.pump();
        String second = rig.web.post("learnKey", new JSONObject());
        // A second learnKey while one is pending answers the first with the error 'remplacé'; only
        // the newest request gets the next key press.
        assertEquals("remplacé", rig.web.reply(first, 5000).getJSONObject("error").getString("message"));
        MainActivity activity = rig.web.activity.get();
        // The pending learn request consumes the press, so dispatch returns true even though 25
        // was never set as the PTT key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 25)));
        assertEquals(25, rig.web.reply(second, 5000).getJSONObject("data").getInt("keyCode"));

        String third = rig.web.post("learnKey", new JSONObject());
        rig.web.pump();
        // Advancing the main looper's clock by 15 s runs the timeout, which fails the pending
        // request with 'Aucune touche appuyée'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Aucune touche appuyée", rig.web.reply(third, 5000).getJSONObject("error").getString("message"));
        // With no request pending and 25 not the PTT key, the press is no longer consumed.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 25)));
    }

    @Test
    public void systemScreensPermissionAndPushTokens() throws Exception {
        rig = new Rig("u1");
        // getPushTokens still answers with data, carrying an error text that mentions
        // google-services.json instead of tokens.
        assertTrue(rig.call("getPushTokens", "{}").getJSONObject("data").getString("error").contains("google-services.json"));
        rig.call("openOverlaySettings", "{}");
        // getNextStartedActivity pops started activities in order, so each call checks exactly one
        // screen.
        Intent overlay = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:ma.cyberx.talkie", overlay.getDataString());
        rig.call("openBatterySettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(rig.app).getNextStartedActivity().getAction());

        // post returns a call id at once; the reply only arrives after the permission result
        // reaches the activity.
        String asked = rig.web.post("requestNotifications", new JSONObject());
        rig.web.pump();
        MainActivity activity = rig.web.activity.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        // The grant is applied to the shadow app before the result callback, so a permission check
        // made inside the callback also sees it granted.
        shadowOf(rig.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", rig.web.reply(asked, 5000).getJSONObject("data").getString("notifications"));
    }

    @Test
    public void lifecycleAndTappedNotificationsReachTheWebSide() throws Exception {
        rig = new Rig("u1");
        rig.web.listen("appState");
        rig.web.listen("status");
        rig.web.pump();
        // Hiding and then showing must produce appState active false, then active true.
        rig.hide();
        rig.show();
        // showRing posts a notification whose content intent carries the channel. Handing that
        // saved intent to the activity as a new intent simulates the user tapping the
        // notification.
        TalkieNotifications.showRing(rig.app, "Sara vous appelle", "Équipe A", "g:g1");
        Notification ring = shadowOf(rig.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        rig.web.activity.newIntent(shadowOf(ring.contentIntent).getSavedIntent());
        rig.web.listen("openChannel");
        rig.web.pump();
        assertEquals(List.of("{\"active\":false}", "{\"active\":true}"), events("appState"));
        // Exactly one status event reaches the page across the whole sequence.
        assertEquals(1, events("status").size());
        assertEquals(List.of("{\"channel\":\"g:g1\"}"), events("openChannel"));
    }
}
