/*
 * Robolectric tests of how the service plays other users' push-to-talk audio and opens end-to-end
 * sealed chunks, with local user u1 and peer u2 (Sara) set up by Rig before each test. Every byte
 * written to any shadowed AudioTrack is collected in heard, so each test compares what was
 * actually played with PCM built by pcm(). The tests expect playback only after rig.hide(); talk()
 * drives a peer's transmission over its socket.
 */
package ma.cyberx.talkie;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Hearing others in the background (V2) and end-to-end keys (P3). */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Both the listener and heard() lock this buffer, so the test thread reads a whole snapshot
     * while audio is still being written.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = (t, data, f) -> {
        synchronized (heard) {
            heard.write(data, 0, data.length);
        }
    };
    private Rig rig;
    private Rig.Peer sara;

    @Before
    public void start() throws Exception {
        // The listener is registered statically on ShadowAudioTrack, so close() must remove it or
        // later tests would keep writing into this instance.
        ShadowAudioTrack.addAudioDataListener(output);
        rig = new Rig("u1");
        rig.configure("u1");
        sara = new Rig.Peer(rig, "u2");
    }

    @After
    public void close() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(output);
        rig.close();
    }

    /**
     * Samples are truncated to 16-bit little-endian, two bytes each; pcm(1000, -2000) is the four
     * bytes E8 03 30 F8.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }

    private byte[] heard() {
        synchronized (heard) {
            return heard.toByteArray();
        }
    }

    /** A transmission of one peer: its txId after ptt:start, then each chunk, then ptt:end. */
    private String talk(Rig.Peer peer, String channel, byte[]... chunks) throws Exception {
        // The txId comes from the answer to ptt:start. ptt:end is not sent here, so a test can
        // keep the transmission open or end it itself.
        String txId = peer.ask("ptt:start", "{channel: '" + channel + "'}").getString("txId");
        for (byte[] c : chunks) peer.socket.emit("ptt:audio", txId, c);
        return txId;
    }

    private void awaitHeard(int bytes) throws Exception {
        // The result of the wait is ignored; if fewer bytes arrive within 5000 ms, the assertion
        // that follows is what fails.
        rig.web.await(() -> heard().length >= bytes, 5000);
    }

    @Test
    public void othersArePlayedAtTheChannelsVolumeAndAcknowledged() throws Exception {
        // Volume 50 halves each sample: 1000, -2000 and 30000 become 500, -1000 and 15000, which
        // is six bytes and explains awaitHeard(6).
        rig.call("setChannelPrefs", "{prefs: {'g:g1': {volume: 50}}}");
        sara.socket.emit("ptt:end", talk(sara, "g:g1", pcm(1000, -2000), pcm(30000)));
        // A condition that is never true turns await into a fixed 300 ms pause, long enough to
        // show that nothing was played while the app was in front.
        rig.web.await(() -> false, 300);
        assertEquals(0, heard().length);

        rig.hide();
        String txId = talk(sara, "g:g1", pcm(1000, -2000), pcm(30000));
        awaitHeard(6);
        assertArrayEquals(pcm(500, -1000, 15000), heard());
        assertTrue(rig.notes().contains("listening | Sara parle sur Équipe A → null"));
        sara.socket.emit("ptt:end", txId);
        // Ending the transmission makes u1 acknowledge it with ptt:heard carrying the same txId.
        assertEquals("u1 ptt:heard {\"txId\":\"" + txId + "\"}", rig.line("u1 ptt:heard"));
        assertTrue(rig.web.await(() -> rig.notes().contains("listening | À l'écoute → null"), 5000));
    }

    @Test
    public void mutedChannelsArePlayedOnlyWhenPriorityWhichCutsTheOneSpeaking() throws Exception {
        rig.call("setChannelPrefs", "{prefs: {'g:g1': {muted: true}, 'u:u3': {muted: true, priority: true}}}");
        rig.hide();
        sara.socket.emit("ptt:end", talk(sara, "g:g1", pcm(1)));
        rig.web.await(() -> false, 300);
        assertEquals(0, heard().length);

        // The new prefs no longer mention g:g1, so Sara's channel is unmuted while u3 stays muted
        // but marked priority.
        rig.call("setChannelPrefs", "{prefs: {'u:u3': {muted: true, priority: true}}}");
        String saraTx = talk(sara, "g:g1", pcm(7));
        awaitHeard(2);
        // u3's muted priority call is still played and cuts Sara, so 9 follows 7 and Sara's later
        // chunk 8 is dropped.
        talk(new Rig.Peer(rig, "u3"), "u:u1", pcm(9));
        awaitHeard(4);
        assertArrayEquals(pcm(7, 9), heard());
        sara.socket.emit("ptt:audio", saraTx, pcm(8));
        rig.web.await(() -> false, 300);
        assertArrayEquals(pcm(7, 9), heard());
    }

    private String currentTx() throws Exception {
        // Reads the private player field by reflection; null means nothing is playing.
        return ((VoicePlayer) Rig.field(TalkieService.class, "player", rig.web.service())).current();
    }

    @Test
    public void aDispatchersPreemptionEndsPlaybackAtOnce() throws Exception {
        rig.hide();
        String saraTx = talk(sara, "g:g1", pcm(7));
        awaitHeard(2);
        Rig.Peer dispatch = new Rig.Peer(rig, "d1");
        talk(dispatch, "g:g1", pcm(5));
        // The second speaker's start revokes Sara's transmission. Her ptt:revoked event carries
        // her txId as its second argument, and the new speaker's 5 is played after her 7.
        rig.web.await(() -> sara.events("ptt:revoked").size() == 1 && heard().length == 4, 5000);
        assertEquals(saraTx, ((JSONObject) sara.events("ptt:revoked").get(0)[1]).getString("txId"));
        assertArrayEquals(pcm(7, 5), heard());
    }

    @Test
    public void comingToTheFrontStopsPlayback() throws Exception {
        rig.hide();
        talk(sara, "g:g1", pcm(7));
        awaitHeard(2);
        rig.show();
        assertNull(currentTx());
    }

    @Test
    public void endToEndChunksAreOpenedWithTheKeysGiven() throws Exception {
        // An empty key set is refused. Rig.KEYS is accepted and fills the vault with g:g2.
        assertFalse(rig.call("setKeys", "{}").getBoolean("success"));
        assertTrue(rig.call("setKeys", Rig.KEYS).getBoolean("success"));
        assertTrue(rig.web.service().vault().has("g:g2"));

        rig.hide();
        KeyVault other = new KeyVault(rig.app); // Sara's copy of the channel's keys
        byte[] unknownEpoch = other.seal("g:g2", pcm(1));
        // Changing byte 3 gives a chunk this vault cannot open; the test treats it as an unknown
        // epoch.
        unknownEpoch[3] = 2;
        byte[] broken = other.seal("g:g2", pcm(3));
        // Flipping the last bit makes the sealed chunk fail to open.
        broken[broken.length - 1] ^= 1;
        talk(sara, "g:g2", unknownEpoch, broken, other.seal("g:g2", pcm(4, 5)));
        awaitHeard(4);
        // The extra pause shows that neither rejected chunk is played late, so only 4, 5 is heard.
        rig.web.await(() -> false, 200);
        assertArrayEquals(pcm(4, 5), heard());
    }
}
