/*
 * Plays the transmissions heard in the background, one at a time: 16-bit little-endian mono PCM at
 * 16 kHz through an AudioTrack, scaled by the channel's gain. A new transmission is refused while
 * another plays, unless it is priority, which cuts the one playing. Audio routing is held through
 * TalkieAudio from begin to end.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/** Lecture des émissions talkie reçues. */
final class VoicePlayer {
    private static final int RATE = 16000;

    private final Context ctx;
    private AudioTrack track;
    /** Piste terminée normalement, qui finit de jouer ce qu'elle a en tampon. */
    private AudioTrack draining;
    private String current;
    private float gain = 1f;
    private boolean played;

    VoicePlayer(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** Prend l'émission ; une prioritaire coupe celle en cours. */
    synchronized boolean begin(String txId, float gain, boolean priority) {
        if (current != null) {
            if (!priority) return false;
            finish(true);
        }
        releaseDraining();
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(Math.max(min, RATE * 2))
            .setTransferMode(AudioTrack.MODE_STREAM).build();
        TalkieAudio.acquire(ctx);
        track.play();
        current = txId;
        this.gain = gain;
        played = false;
        return true;
    }

    synchronized void write(String txId, byte[] chunk) {
        if (current == null || !current.equals(txId)) return;
        byte[] pcm = chunk;
        if (gain != 1f) {
            pcm = new byte[chunk.length & ~1];
            for (int i = 0; i < pcm.length; i += 2) {
                int s = (short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8));
                s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s * gain)));
                pcm[i] = (byte) s;
                pcm[i + 1] = (byte) (s >> 8);
            }
        }
        if (track.write(pcm, 0, pcm.length) > 0) played = true;
    }

    synchronized String current() { return current; }

    /** Vrai dès qu'un son de l'émission en cours est parti vers la sortie. */
    synchronized boolean played() { return played; }

    /** Fin d'émission ; préemptée, ce qui reste en tampon est jeté. */
    synchronized void end(String txId, boolean preempted) {
        if (current != null && current.equals(txId)) finish(preempted);
    }

    synchronized void stopAll() {
        if (current != null) finish(true);
    }

    synchronized void release() {
        stopAll();
        releaseDraining();
    }

    private void finish(boolean drop) {
        current = null;
        if (drop) {
            track.pause();
            track.flush();
            track.stop();
            track.release();
        } else {
            // En flux, stop() laisse jouer le tampon : la piste est libérée plus tard.
            track.stop();
            draining = track;
        }
        track = null;
        TalkieAudio.release(ctx);
    }

    private void releaseDraining() {
        if (draining != null) {
            draining.release();
            draining = null;
        }
    }
}
