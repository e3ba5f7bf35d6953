/*
 * The app's settings, kept in private shared preferences: the session given by configure, the
 * push-to-talk options, the talk channel, the per-channel prefs, the duty state and the bubble's
 * position. clear() is the sign-out: everything goes but the FCM token, kept for later sign-ins.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.json.JSONObject;

/** Réglages de l'appli (préférences privées). */
final class TalkieSettings {
    private static final String FCM_TOKEN = "fcmToken";
    private final SharedPreferences prefs;

    TalkieSettings(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("talkie", Context.MODE_PRIVATE);
    }

    void save(String serverUrl, String userId, boolean background) {
        prefs.edit().putString("serverUrl", serverUrl).putString("userId", userId)
            .putBoolean("background", background).apply();
    }

    String serverUrl() { return prefs.getString("serverUrl", null); }

    String userId() { return prefs.getString("userId", null); }

    /** Écoute en arrière-plan ; configure la suppose par défaut. */
    boolean background() { return prefs.getBoolean("background", true); }

    /** Cookies de session du WebView pour le serveur, null sans session. */
    String cookieHeader() {
        String url = serverUrl();
        if (url == null) return null;
        String cookie = CookieManager.getInstance().getCookie(url);
        return cookie == null || cookie.isEmpty() ? null : cookie;
    }

    void saveFcmToken(String token) { prefs.edit().putString(FCM_TOKEN, token).apply(); }

    void savePtt(String mode, boolean bubble, boolean headset, int hwKey, boolean fall, String audioRoute) {
        prefs.edit().putString("pttMode", mode).putBoolean("bubble", bubble)
            .putBoolean("headset", headset).putInt("hwKey", hwKey).putBoolean("fall", fall)
            .putString("audioRoute", audioRoute).apply();
    }

    /** "push" (maintenir pour parler) ou "toggle". */
    String pttMode() { return prefs.getString("pttMode", "push"); }

    boolean bubble() { return prefs.getBoolean("bubble", false); }

    boolean headset() { return prefs.getBoolean("headset", false); }

    /** Code de la touche PTT matérielle, 0 = aucune. */
    int hwKey() { return prefs.getInt("hwKey", 0); }

    boolean fall() { return prefs.getBoolean("fall", false); }

    /** "speaker", "bluetooth" ou "earpiece" (combiné par défaut). */
    String audioRoute() { return prefs.getString("audioRoute", "earpiece"); }

    void setTalkChannel(String channel, String name) {
        prefs.edit().putString("talkChannel", channel).putString("talkChannelName", name).apply();
    }

    String talkChannel() { return prefs.getString("talkChannel", null); }

    String talkChannelName() {
        String name = prefs.getString("talkChannelName", null);
        return name != null ? name : "";
    }

    void setChannelPrefs(JSONObject channelPrefs) {
        prefs.edit().putString("channelPrefs", channelPrefs.toString()).apply();
    }

    /** { channelId: { volume, muted, priority } } */
    JSONObject channelPrefs() {
        try {
            return new JSONObject(prefs.getString("channelPrefs", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    void setOnDuty(boolean on) { prefs.edit().putBoolean("onDuty", on).apply(); }

    boolean onDuty() { return prefs.getBoolean("onDuty", false); }

    /** Position de la bulle ; X négatif tant qu'aucune n'est enregistrée. */
    int bubbleX() { return prefs.getInt("bubbleX", -1); }

    int bubbleY() { return prefs.getInt("bubbleY", 300); }

    void setBubblePos(int x, int y) { prefs.edit().putInt("bubbleX", x).putInt("bubbleY", y).apply(); }

    /** Déconnexion : tout s'efface sauf le jeton FCM. */
    void clear() {
        String token = prefs.getString(FCM_TOKEN, null);
        prefs.edit().clear().putString(FCM_TOKEN, token).apply();
    }
}
