/*
 * Exposes the background talk service to the Capacitor web layer under the plugin name "Talkie".
 * Each JS call writes its settings through TalkieSettings or KeyVault, then tells TalkieService to
 * refresh, reload or start/stop. Most calls resolve with the status snapshot built by status().
 * Native code reaches JS through the static emit methods, which send events through the most
 * recently loaded plugin instance. Activity lifecycle callbacks keep TalkieService.appVisible in
 * step with the foreground state; the messaging service relies on that flag to skip system
 * notifications.
 */
package ma.cyberx.talkie;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Pont Capacitor ↔ TalkieService. */
@CapacitorPlugin(
    name = "Talkie",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class TalkiePlugin extends Plugin {

  // Static so the service and key handling can send events without holding a reference. While
  // null, emitKey and emitFall do nothing.
  private static TalkiePlugin instance;     // dernier plugin chargé
  // At most one learn request is pending at a time. It is cleared when a key is captured, when the
  // request is replaced, or when it times out.
  private static PluginCall learnCall;      // en attente d'une touche à apprendre

  private TalkieSettings settings() { return new TalkieSettings(getContext()); }

  @Override public void load() { instance = this; }

  // --- émission vers le JS ---
  static void emitKey(boolean down) {
    TalkiePlugin p = instance;
    if (p != null) p.notifyListeners("pttKey", new JSObject().put("down", down));
  }

  static void emitFall() {
    TalkiePlugin p = instance;
    if (p != null) p.notifyListeners("fall", new JSObject());
  }

  /** Apprentissage de touche en cours : veut-on cette touche ? */
  static boolean learning(KeyEvent e) {
    // While a request is pending, every key event is swallowed. Only the first ACTION_DOWN
    // resolves it with the key code and its platform name; an ACTION_UP arriving before that is
    // consumed without resolving.
    PluginCall c = learnCall;
    if (c == null) return false;
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      learnCall = null;
      c.resolve(new JSObject().put("keyCode", e.getKeyCode())
          .put("name", KeyEvent.keyCodeToString(e.getKeyCode())));
    }
    return true; // consommée : ni action ni notification
  }

  @PluginMethod
  public void learnKey(PluginCall call) {
    // A second learnKey rejects the earlier call, so the JS side never waits forever.
    if (learnCall != null) learnCall.reject("remplacé");
    learnCall = call;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // The identity check stops this 15 s timer from rejecting a newer request that replaced this
      // one in the meantime.
      if (learnCall == call) { learnCall = null; call.reject("Aucune touche appuyée"); }
    }, 15000);
  }

  @PluginMethod
  public void setTalkChannel(PluginCall call) {
    // Canal assigné à la prise de parole.
    settings().setTalkChannel(call.getString("channel"), call.getString("name", ""));
    TalkieService.refresh(getContext());
    call.resolve();
  }

  @PluginMethod
  public void setPttOptions(PluginCall call) {
    TalkieSettings ts = settings();
    // Any option left out of the call keeps its stored value. Boolean.TRUE.equals turns a null
    // boolean into false instead of throwing on unboxing.
    ts.savePtt(call.getString("mode", ts.pttMode()),
        Boolean.TRUE.equals(call.getBoolean("bubble", ts.bubble())),
        Boolean.TRUE.equals(call.getBoolean("headset", ts.headset())),
        call.getInt("hwKey", ts.hwKey()),
        Boolean.TRUE.equals(call.getBoolean("fall", ts.fall())),
        call.getString("audioRoute", ts.audioRoute()));
    TalkieService.refresh(getContext());
    call.resolve(status());
  }

  @PluginMethod
  public void setChannelPrefs(PluginCall call) {
    JSObject p = call.getObject("prefs");
    // When prefs is missing, an empty object is stored, which resets the per-channel preferences.
    settings().setChannelPrefs(p != null ? p : new JSONObject());
    TalkieService.refresh(getContext());
    call.resolve();
  }

  @PluginMethod
  public void openOverlaySettings(PluginCall call) {
    // Le seul moyen pour qu'un utilisateur autorise l'affichage par-dessus
    // les autres (bulle flottante) : écran dédié des réglages Android.
    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + getContext().getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void cancelFall(PluginCall call) {
    TalkieService.cancelFall();
    call.resolve();
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String serverUrl = call.getString("serverUrl");
    String userId = call.getString("userId");
    // Background listening defaults to on when the caller omits the flag.
    boolean background = Boolean.TRUE.equals(call.getBoolean("background", true));
    if (serverUrl == null || userId == null) {
      call.reject("serverUrl et userId sont requis");
      return;
    }
    TalkieSettings ts = settings();
    ts.save(serverUrl.replaceAll("/+$", ""), userId, background);
    CookieManager.getInstance().flush();   // persiste les cookies du WebView
    if (background) TalkieService.start(getContext());
    else TalkieService.stop(getContext());
    call.resolve(status());
  }

  @PluginMethod
  public void getPushTokens(PluginCall call) {
    JSObject res = new JSObject();
    res.put("platform", "ANDROID");
    res.put("tokens", new JSArray());
    // With no Firebase app initialised, the call still resolves successfully: the result carries
    // an empty token list plus an error text, not a rejection.
    if (FirebaseApp.getApps(getContext()).isEmpty()) {
      res.put("error", "Firebase non configuré dans l'application (google-services.json absent)");
      call.resolve(res);
      return;
    }
    // The call is resolved asynchronously in the listener. The token is saved locally before being
    // returned.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (task.isSuccessful() && task.getResult() != null) {
        settings().saveFcmToken(task.getResult());
        JSArray tokens = new JSArray();
        tokens.put(new JSObject().put("kind", "FCM").put("token", task.getResult()));
        res.put("tokens", tokens);
      } else {
        res.put("error", "Jeton FCM indisponible : "
            + (task.getException() != null ? task.getException().getMessage() : "inconnu"));
      }
      call.resolve(res);
    });
  }

  @PluginMethod
  public void setKeys(PluginCall call) {
    JSObject keys = call.getObject("keys");
    if (keys == null) {
      call.reject("keys requis");
      return;
    }
    new KeyVault(getContext()).save(keys);
    TalkieService.reloadKeys();
    call.resolve();
  }

  @PluginMethod
  public void setDuty(PluginCall call) {
    // Prise / fin de poste : enregistre l'état et prévient le service.
    settings().setOnDuty(Boolean.TRUE.equals(call.getBoolean("on", false)));
    TalkieService.dutyChanged();
    call.resolve();
  }

  // The key vault is wiped and the service reloads it before the settings are cleared and the
  // service is stopped. The returned status therefore reflects the cleared settings.
  @PluginMethod
  public void stop(PluginCall call) {
    new KeyVault(getContext()).clear();
    settings().setOnDuty(false);
    TalkieService.reloadKeys();
    settings().clear();
    TalkieService.stop(getContext());
    call.resolve(status());
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // The runtime notification permission only exists from Android 13; older versions resolve
    // immediately. The callback name must match the annotated method below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "notificationsResult");
    } else {
      call.resolve(status());
    }
  }

  @PermissionCallback
  private void notificationsResult(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  private JSObject status() {
    JSObject obj = new JSObject();
    obj.put("background", settings().background());
    obj.put("serviceRunning", TalkieService.running);
    // This reports whether notifications are enabled overall, which also covers users who turned
    // them off in system settings, not just the runtime permission state.
    obj.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "granted" : "denied");
    TalkieSettings s = settings();
    obj.put("overlay", TalkieBubble.allowed(getContext()));
    obj.put("mode", s.pttMode());
    obj.put("bubble", s.bubble());
    obj.put("headset", s.headset());
    obj.put("hwKey", s.hwKey());
    // A key code of 0 means no hardware key is set and gives an empty name.
    obj.put("hwKeyName", s.hwKey() == 0 ? "" : KeyEvent.keyCodeToString(s.hwKey()));
    obj.put("fall", s.fall());
    obj.put("audioRoute", s.audioRoute());
    return obj;
  }

  @Override
  protected void handleOnResume() {
    notifyListeners("status", status()); // ex. autorisation d'affichage accordée
  }

  @Override
  protected void handleOnStart() {
    // Au premier plan, les notifications système SOS / appel / message
    // ne sont pas affichées.
    TalkieService.setAppVisible(true);
    notifyListeners("appState", new JSObject().put("active", true));
  }

  @Override
  protected void handleOnStop() {
    TalkieService.setAppVisible(false);
    notifyListeners("appState", new JSObject().put("active", false));
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    String channel = intent != null ? intent.getStringExtra(TalkieNotifications.EXTRA_CHANNEL) : null;
    // Passing true keeps the event until a JS listener is attached, so a channel opened from a
    // notification tap during startup is not lost.
    if (channel != null) notifyListeners("openChannel", new JSObject().put("channel", channel), true);
  }
}
