package ma.cyberx.talkie;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Service FCM :
 *  - "ptt"  → démarre l'écoute de fond si elle est activée et arrêtée ;
 *  - "sos", "checkin", "ring", "message" → si l'appli n'est pas au premier
 *    plan, on affiche la notification native correspondante.
 *
 * Inscrit le jeton au format attendu par l'API web (push/devices).
 */
public class TalkieMessagingService extends FirebaseMessagingService {

  private static final String TAG = "TalkieFCM";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    String type = d.get("type");
    TalkieSettings ts = new TalkieSettings(this);
    // With no user configured (signed out, or settings cleared by stop), every push is dropped,
    // including "ptt".
    if (ts.userId() == null) return;
    if ("ptt".equals(type)) {
      // Starts listening only when background listening is enabled and the service is not already
      // running; a failed start is logged and the push is lost.
      if (ts.background() && !TalkieService.running)
        try { TalkieService.start(this); }
        catch (Exception e) { Log.w(TAG, "Service d'écoute non démarré : " + e.getMessage()); }
    } else if ("sos".equals(type) && !TalkieService.appVisible) {
      // A null alertId maps to id 900, so all such alerts replace one another.
      TalkieNotifications.showSos(this, d.get("title"), d.get("body"), d.get("alertId"));
    } else if ("checkin".equals(type) && !TalkieService.appVisible) {
      // Rappel de pointage : sonnerie sans canal associé.
      TalkieNotifications.showRing(this, d.get("title"), d.get("body"), null);
    } else if ("ring".equals(type) && !TalkieService.appVisible) {
      // Appel entrant : notification sonore ; le tap ouvre l'appli sur le
      // canal annoncé.
      TalkieNotifications.showRing(this, d.get("title"), d.get("body"), d.get("channel"));
    } else if ("message".equals(type) && !TalkieService.appVisible) {
      // Nouveau message : le tap ouvre l'appli sur le canal.
      TalkieNotifications.showMessage(this, d.get("title"), d.get("body"), d.get("channel"));
    }
  }

  @Override
  public void onNewToken(String token) {
    TalkieSettings ts = new TalkieSettings(this);
    // The token is stored before the login check, so getPushTokens and later sign-ins can use it
    // even when it cannot be registered now.
    ts.saveFcmToken(token);
    String cookie = ts.cookieHeader();
    if (ts.serverUrl() == null || cookie == null) return; // non connecté
    // Network I/O is not allowed on the main thread, so the POST runs on its own thread.
    new Thread(() -> {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(ts.serverUrl() + "/api/push/devices").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Cookie", cookie);
        JSONObject body = new JSONObject()
            .put("platform", "ANDROID").put("kind", "FCM").put("token", token);
        try (OutputStream os = c.getOutputStream()) {
          os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; any HTTP status, even an error, is only
        // logged and never retried.
        Log.i(TAG, "Jeton réinscrit : HTTP " + c.getResponseCode());
        c.disconnect();
      } catch (Exception e) {
        Log.w(TAG, "Réinscription du jeton impossible : " + e.getMessage());
      }
    }).start();
  }
}
