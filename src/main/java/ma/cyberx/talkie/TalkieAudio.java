/*
 * Provides reference-counted audio routing for transmissions. The first acquire switches the
 * AudioManager into communication mode and selects the device for the route stored in
 * TalkieSettings. The last release puts the audio back to normal mode. The counter is static and
 * every entry point is synchronized on the class, so acquire and release must come in pairs; an
 * extra release at zero is ignored.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Routage audio pendant la communication, selon la sortie choisie dans les
 * réglages (haut-parleur, Bluetooth ou combiné par défaut).
 */
final class TalkieAudio {
    private TalkieAudio() {}

    /** Sortie choisie, ex. "speaker" ou "bluetooth". */
    static String route(Context ctx) {
        // Settings are read fresh on every call, so a changed route takes effect at the next
        // apply, for example through refresh.
        return new TalkieSettings(ctx).audioRoute();
    }

    /** false en mode haut-parleur : l'audio reste en mode NORMAL, sans SCO. */
    static boolean communication(Context ctx) {
        return !"speaker".equals(route(ctx));
    }

    private static int holders = 0;

    /** Compteur de détenteurs : le routage s'applique au premier acquire et
     *  se réinitialise au dernier release. */
    static synchronized void acquire(Context ctx) {
        // Post-increment: from 0 the route is applied and the count becomes 1, while a second
        // acquire only raises it to 2.
        if (holders++ == 0) apply(ctx);
    }

    static synchronized void release(Context ctx) {
        if (holders == 0) return;
        // Only the step from 1 to 0 restores normal mode.
        if (--holders == 0) reset(ctx);
    }

    /** Réapplique le routage d'une communication déjà ouverte. Ne fait rien
     *  si personne ne tient l'audio. */
    static synchronized void refresh(Context ctx) {
        if (holders > 0) apply(ctx);
    }

    /**
     * Passe en mode communication et choisit le périphérique de communication
     * (setCommunicationDevice, Android 12+) selon la sortie choisie. Sur les
     * versions antérieures, on bascule sur le SCO du Bluetooth.
     */
    private static void apply(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        String r = route(ctx);
        // The speaker route goes through reset, so the mode stays NORMAL even while holders keep
        // the audio.
        if ("speaker".equals(r)) { reset(ctx); return; }

        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int type = "bluetooth".equals(r)
                ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            // If no device of the wanted type is offered, the loop ends and the system default is
            // used.
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == type) { am.setCommunicationDevice(d); return; }
            }
            am.clearCommunicationDevice(); // périphérique absent → défaut
        } else if ("bluetooth".equals(r)) {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
        } else {
            if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
            am.setSpeakerphoneOn(false);
        }
    }

    private static void reset(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        } else if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
        am.setMode(AudioManager.MODE_NORMAL);
    }
}
