/*
 * Routes hardware push-to-talk presses. While TalkieService.appVisible is set they go to the web
 * app through TalkiePlugin.emitKey. Otherwise they go to TalkieService.pttDown and pttUp, tagged
 * with a source string. The only state is the time of the last headset press, used to drop the
 * release of a short headset tap.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Routage des déclencheurs PTT physiques :
 *  - app visible → événement transmis au plugin (emitKey) ;
 *  - app absente → service PTT.
 */
final class TalkieKeys {
    private TalkieKeys() {}

    static final String SRC_HEADSET = "headset";
    static final String SRC_KEY = "key";
    static final String SRC_RUGGED = "rugged";

    /** Appui sur un déclencheur. */
    static void down(Context ctx, String source) {
        if (TalkieService.appVisible) {
            TalkiePlugin.emitKey(true);
        } else {
            // Only headset presses are timed; other sources always send their release.
            if (SRC_HEADSET.equals(source)) headsetDownAt = SystemClock.uptimeMillis();
            TalkieService.pttDown(ctx, source);
        }
    }

    /** Relâchement. Oreillette : le relâchement d'un appui bref (< TAP_MS)
     *  n'est pas transmis au service. */
    static void up(Context ctx, String source) {
        if (TalkieService.appVisible) {
            TalkiePlugin.emitKey(false);
        } else {
            // For example, down at 1000 ms and up at 1200 ms gives 200 < 350, so the release is
            // dropped and the service sees only the press.
            if (SRC_HEADSET.equals(source)
                    && SystemClock.uptimeMillis() - headsetDownAt < TAP_MS) return;
            TalkieService.pttUp(ctx, source);
        }
    }

    private static final long TAP_MS = 350;
    private static long headsetDownAt = 0;

    /** Touches vues par MainActivity : une touche en cours d'apprentissage est
     *  consommée ; la touche configurée (hwKey) donne DOWN/UP → emitKey.
     *  Appelé par MainActivity.dispatchKeyEvent. */
    static boolean onActivityKey(Context ctx, KeyEvent e) {
        // A key being learned is consumed before the configured key is checked.
        if (TalkiePlugin.learning(e)) return true;
        int k = new TalkieSettings(ctx).hwKey();
        // hwKey 0 means no key is configured, so the event continues to the normal dispatch.
        if (k == 0 || e.getKeyCode() != k) return false;
        // Auto-repeat downs are ignored, so a press emits true once; repeats and other actions of
        // this key are still consumed.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
            TalkiePlugin.emitKey(true);
        else if (e.getAction() == KeyEvent.ACTION_UP)
            TalkiePlugin.emitKey(false);
        return true;
    }

    /** Codes des boutons d'oreillette et touches média. */
    static boolean isHeadsetKey(int code) {
        return code == KeyEvent.KEYCODE_HEADSETHOOK
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }

    /** Paires d'intents (appui, relâchement) des boutons PTT de terminaux durcis. */
    static final String[][] RUGGED_ACTIONS = {
        { "com.zello.ptt.down", "com.zello.ptt.up" },            // Zello
        { "android.intent.action.PTT.down", "android.intent.action.PTT.up" },
        { "com.sonim.intent.action.PTT_KEY_DOWN", "com.sonim.intent.action.PTT_KEY_UP" }, // Sonim
        { "com.runbo.ptt.key.down", "com.runbo.ptt.key.up" },    // Runbo
        { "android.intent.action.PTT_DOWN", "android.intent.action.PTT_UP" }, // générique
    };

}
