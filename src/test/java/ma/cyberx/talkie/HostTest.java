package ma.cyberx.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host activity and the plug-in's settings calls (S1, P1, P2, P5). */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    private Rig rig;

    @After
    public void close() throws Exception {
        rig.close();
    }

    private List<Object> events(String name) {
        List<Object> out = new ArrayList<>();
        for (JSONObject m : rig.web.received()) {
            if (name.equals(rig.web.eventOf(m)) && !m.isNull("data")) out.add(m.optJSONObject("data").opt("down"));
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
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 24, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 24)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 25)));
        rig.web.pump();
        assertEquals(List.of(true, false), events("pttKey"));
    }

    @Test
    public void configureSavesTheSessionAndStartsOrStopsTheService() throws Exception {
        rig = new Rig("u1");
        JSONObject refused = rig.call("configure", "{serverUrl: 'http://x'}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("serverUrl et userId sont requis", refused.getJSONObject("error").getString("message"));

        rig.configure("u1");
        TalkieSettings s = new TalkieSettings(rig.app);
        assertEquals(rig.server.url, s.serverUrl());
        assertEquals("u1", s.userId());
        assertTrue(TalkieService.running);

        rig.call("configure", "{serverUrl: '" + rig.server.url + "', userId: 'u1', background: false}");
        rig.web.pump();
        assertFalse(new TalkieSettings(rig.app).background());
        assertFalse(TalkieService.running);
    }

    @Test
    public void settingsAreSavedReadBackAndReappliedToTheService() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        JSONObject st = rig.call("setPttOptions", "{mode: 'toggle', hwKey: 79, audioRoute: 'bluetooth'}").getJSONObject("data");
        assertEquals("toggle", st.getString("mode"));
        st = rig.call("setPttOptions", "{fall: true}").getJSONObject("data");
        assertEquals("toggle", st.getString("mode"));
        assertEquals(79, st.getInt("hwKey"));
        assertFalse(st.getString("hwKeyName").isEmpty());
        assertEquals("bluetooth", st.getString("audioRoute"));
        assertTrue(st.getBoolean("fall"));
        assertEquals(st.toString(), rig.call("status", "{}").getJSONObject("data").toString());

        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        rig.call("setChannelPrefs", "{prefs: {'g:g1': {volume: 80, muted: true}}}");
        TalkieSettings s = new TalkieSettings(rig.app);
        assertEquals("g:g1", s.talkChannel());
        assertEquals(80, s.channelPrefs().getJSONObject("g:g1").getInt("volume"));
        rig.web.pump();
        assertTrue(rig.notes().contains("PrivoTalk · Équipe A | À l'écoute"));
    }

    @Test
    public void stopSignsOut() throws Exception {
        rig = new Rig("u1");
        rig.configure("u1");
        rig.call("setKeys", "{keys: {'g:g2': {'1': 'AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8='}}}");
        rig.call("setPttOptions", "{mode: 'toggle'}");
        rig.call("setTalkChannel", "{channel: 'g:g1', name: 'Équipe A'}");
        assertTrue(rig.web.service().vault().has("g:g2"));

        JSONObject st = rig.call("stop", "{}").getJSONObject("data");
        rig.web.pump();
        assertEquals("push", st.getString("mode"));
        assertFalse(TalkieService.running);
        TalkieSettings s = new TalkieSettings(rig.app);
        assertNull(s.userId());
        assertNull(s.talkChannel());
        assertFalse(new KeyVault(rig.app).has("g:g2"));
    }
}
