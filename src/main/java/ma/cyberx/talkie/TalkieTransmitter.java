/*
 * Push-to-talk transmission for TalkieService: asks the server for the talk channel (ptt:start and
 * its ack), then records the microphone at 16 kHz mono 16-bit PCM and sends it as ptt:audio
 * chunks, sealed by the service's KeyVault when it holds the channel's keys; ptt:end closes it.
 * States: 0 idle, 1 starting (waiting for the ack), 2 talking. States and errors reach the Listener
 * on the main thread, where start and stop are called.
 */
package ma.cyberx.talkie;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Émission PTT : micro → serveur. */
final class TalkieTransmitter {
    interface Listener {
        void onState(int state);

        void onError(String message);
    }

    static final int IDLE = 0, STARTING = 1, TALKING = 2;
    private static final int RATE = 16000;
    /** 40 ms de PCM 16 bits mono. */
    private static final int CHUNK = RATE * 2 / 25;
    private static final long ACK_TIMEOUT_MS = 5000;

    private final TalkieService service;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable noAnswer = this::timedOut;

    private volatile int state = IDLE;
    /** Demande en cours ; stop l'abandonne, et son accusé tardif libère alors le canal. */
    private Object attempt;
    private Socket socket;
    private String channel;
    private String txId;
    private volatile AudioRecord record;
    private Thread reader;

    TalkieTransmitter(TalkieService service, Listener listener) {
        this.service = service;
        this.listener = listener;
    }

    int state() { return state; }

    boolean active() { return state != IDLE; }

    void start(Socket socket, String channel) {
        if (state != IDLE) return;
        if (channel == null) { error(service.getString(R.string.tk_no_channel)); return; }
        if (socket == null || !socket.connected()) { error(service.getString(R.string.tk_offline)); return; }
        if (!service.micGranted()) { error(service.getString(R.string.tk_mic_denied)); return; }
        if (!service.ensureMicrophone()) { error(service.getString(R.string.tk_mic_background)); return; }
        this.socket = socket;
        this.channel = channel;
        Object attempt = this.attempt = new Object();
        setState(STARTING);
        main.postDelayed(noAnswer, ACK_TIMEOUT_MS);
        JSONObject request = new JSONObject();
        try {
            request.put("channel", channel).put("e2e", service.vault().has(channel));
        } catch (JSONException ignored) {
        }
        socket.emit("ptt:start", request, (Ack) args -> main.post(() -> answered(attempt, socket,
            args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject())));
    }

    private void answered(Object attempt, Socket socket, JSONObject ack) {
        String id = ack.optString("txId", null);
        String err = ack.optString("error", null);
        if (this.attempt != attempt) {
            // Demande abandonnée : le canal accordé entre-temps est rendu.
            if (id != null && err == null) socket.emit("ptt:end", id);
            return;
        }
        main.removeCallbacks(noAnswer);
        this.attempt = null;
        if (err != null || id == null) {
            setState(IDLE);
            String by = ack.optString("by");
            error(!"busy".equals(err) ? service.getString(R.string.tk_no_answer)
                : by.isEmpty() ? service.getString(R.string.tk_busy_generic)
                : service.getString(R.string.tk_busy, by));
            return;
        }
        if (ack.optBoolean("e2e") && !service.vault().has(channel)) {
            socket.emit("ptt:end", id);
            setState(IDLE);
            error(service.getString(R.string.tk_key_missing));
            return;
        }
        txId = id;
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 4));
        rec.startRecording();
        record = rec;
        TalkieAudio.acquire(service);
        String channel = this.channel;
        reader = new Thread(() -> pump(rec, socket, channel, id), "talkie-mic");
        reader.start();
        setState(TALKING);
    }

    /** Lit le micro et envoie chaque morceau tant que cet enregistrement est le courant. */
    private void pump(AudioRecord rec, Socket socket, String channel, String id) {
        byte[] buf = new byte[CHUNK];
        while (record == rec) {
            int n = rec.read(buf, 0, buf.length);
            if (n < 0) break;
            if (n == 0) continue;
            byte[] chunk = Arrays.copyOf(buf, n);
            KeyVault vault = service.vault();
            if (vault.has(channel)) chunk = vault.seal(channel, chunk);
            if (chunk != null && record == rec) socket.emit("ptt:audio", id, chunk);
        }
    }

    private void timedOut() {
        stop();
        error(service.getString(R.string.tk_no_answer));
    }

    void stop() {
        if (state == IDLE) return;
        String id = txId;
        halt();
        if (id != null) socket.emit("ptt:end", id);
        setState(IDLE);
    }

    /** Parole retirée par le serveur (préemption) : arrêt sans ptt:end. */
    void revoked(String id) {
        main.post(() -> {
            if (id.equals(txId)) {
                halt();
                setState(IDLE);
            }
        });
    }

    void release() { stop(); }

    private void halt() {
        attempt = null;
        txId = null;
        main.removeCallbacks(noAnswer);
        AudioRecord rec = record;
        if (rec == null) return;
        record = null;
        try {
            rec.stop();
            reader.join(500);
        } catch (IllegalStateException | InterruptedException ignored) {
        }
        rec.release();
        TalkieAudio.release(service);
    }

    private void setState(int s) {
        state = s;
        listener.onState(s);
    }

    private void error(String message) { listener.onError(message); }
}
