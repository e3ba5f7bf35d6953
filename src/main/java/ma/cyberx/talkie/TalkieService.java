package ma.cyberx.talkie;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Service de premier plan : connexion temps réel, réception talkie, bulle flottante,
 * boutons PTT du casque et des appareils durcis, détection de chute.
 */
public class TalkieService extends Service {
  private static final String TAG = "TalkieService";

  /** Service en cours d'exécution. */
  static volatile boolean running = false;
  /** Application visible à l'écran (activité au premier plan). */
  static volatile boolean appVisible = false;

  static final String ACTION_TALK = "ma.cyberx.talkie.TALK";
  static final String ACTION_FALL_OK = "ma.cyberx.talkie.FALL_OK";
  static final String ACTION_REFRESH = "ma.cyberx.talkie.REFRESH";

  static void start(Context context) {
    ContextCompat.startForegroundService(context, new Intent(context, TalkieService.class));
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, TalkieService.class));
  }

  /** Réglages modifiés : réappliquer sans redémarrer le service. */
  static void refresh(Context context) {
    TalkieService service = instance;
    // Appelé depuis le fil du plugin : la bulle et ses vues vivent sur le fil principal.
    if (service != null) service.main.post(service::applySettings);
    TalkieAudio.refresh(context);
  }

  private static TalkieService instance;

  /** Statut « en service » modifié : localisation et détection de chute. */
  static void dutyChanged() {
    TalkieService service = instance;
    if (service != null) {
      service.applyDuty();
      service.applyFall();
    }
  }

  /** Recharge les clés depuis le coffre. */
  static void reloadKeys() {
    TalkieService service = instance;
    if (service != null) service.vault = new KeyVault(service);
  }

  /** Coffre de clés en cours. */
  KeyVault vault() { return vault; }

  /** Appui PTT. */
  static void pttDown(Context context, String source) {
    TalkieService service = instance;
    if (service == null) {
      Toast.makeText(context, R.string.tk_service_off, Toast.LENGTH_SHORT).show();
      return;
    }
    if ("toggle".equals(service.settings.pttMode())
        || (TalkieKeys.SRC_HEADSET.equals(source) && service.tx.active())) {
      service.toggleTalk();
    } else {
      service.talk();
    }
  }

  /** Relâchement PTT. */
  static void pttUp(Context context, String source) {
    TalkieService service = instance;
    if (service == null || "toggle".equals(service.settings.pttMode())) return;
    service.tx.stop();
  }

  /** Annulation de l'alerte de chute en attente. */
  static void cancelFall() {
    TalkieService service = instance;
    if (service != null) service.fallOk();
  }

  /** L'activité passe au premier plan / disparaît sous une autre fenêtre. */
  static void setAppVisible(boolean visible) {
    boolean was = appVisible;
    appVisible = visible;
    TalkieService service = instance;
    if (service == null) return;
    if (visible) {
      // L'application est à l'écran : on ne lit un talkie qu'en arrière-plan.
      service.player.stopAll();
      // L'émission lancée en arrière-plan s'arrête.
      service.tx.stop();
      service.speaking = null;
      service.listeningText = null;
      service.promote(true);
      // Mode communication : acquis quand l'application redevient visible.
      if (TalkieAudio.communication(service) && !was) TalkieAudio.acquire(service);
    } else if (was && TalkieAudio.communication(service)) {
      // Ne relâcher que si on l'avait pris.
      TalkieAudio.release(service);
    }
    service.updateBubble();
    service.updateNotification();
  }

  private TalkieSettings settings;
  private VoicePlayer player;
  private TalkieTransmitter tx;
  private KeyVault vault;
  private TalkieBubble bubble;
  private TalkieFall fall;
  private Socket socket;
  private MediaSession media;
  private BroadcastReceiver rugged;

  /** Type « micro » actif pour le service de premier plan. */
  private boolean micActive;
  private final Handler main = new Handler(Looper.getMainLooper());

  /** Préférences par salon ({ channelId: { volume, muted, priority } }). */
  private JSONObject prefs = new JSONObject();

  /** txId → salon des émissions chiffrées de bout en bout en cours de réception. */
  private final Map<String, String> e2e = new HashMap<>();

  /** txId de l'émission en cours de lecture. */
  private String speaking;
  private String speakingName;
  /** Texte de la notification d'écoute. */
  private String listeningText;
  /** Alerte de chute en attente d'annulation (30 s). */
  private boolean fallPending;
  /** Alerte de chute prête à envoyer au prochain (ré)établissement de la connexion. */
  private boolean fallToSend;

  private LocationManager locations;
  private Location lastLocation;
  /** Réception de localisation. */
  private final LocationListener locationListener = this::sendLocation;
  private long lastLocationSent;
  private Ringtone fallAlarm;
  private final Runnable fallTimeout = this::sendFallSos;
  private static final int FALL_COUNTDOWN_MS = 30_000;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    running = true;
    settings = new TalkieSettings(this);
    player = new VoicePlayer(this);
    vault = new KeyVault(this);
    tx = new TalkieTransmitter(this, new TalkieTransmitter.Listener() {
      @Override
      public void onState(int state) {
        updateBubble();
        updateNotification();
      }

      @Override
      public void onError(String message) {
        Toast.makeText(TalkieService.this, message, Toast.LENGTH_LONG).show();
      }
    });

    bubble = new TalkieBubble(this, settings, new TalkieBubble.Actions() {
      @Override
      public void down() { talk(); }
      @Override
      public void up() { tx.stop(); }
      @Override
      public void toggle() { toggleTalk(); }
      @Override
      public void openApp() { TalkieService.this.openApp(); }
      @Override
      public String mode() { return settings.pttMode(); }
    });

    fall = new TalkieFall(this, this::onFall);
    TalkieNotifications.ensureChannels(this);
    // Passage immédiat au premier plan ; micro tenté seulement si l'application est visible.
    promote(appVisible);
    applySettings();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (settings.serverUrl() == null || settings.userId() == null) {
      // Pas de session : inutile de tenir un service en vie.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Se connecter, ou se reconnecter si la connexion est tombée.
    String action = intent != null ? intent.getAction() : null;
    if (socket == null) {
      connect();
    } else if (!socket.connected()) {
      socket.connect();
    }
    if (ACTION_TALK.equals(action)) {
      promote(true);
      toggleTalk();
    } else if (ACTION_FALL_OK.equals(action)) {
      fallOk();
    } else if (ACTION_REFRESH.equals(action)) {
      applySettings();
    }
    applyDuty();
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    instance = null;
    if (locations != null) locations.removeUpdates(locationListener);
    tx.release();
    bubble.hide();
    fall.setEnabled(false);
    stopFallAlarm();
    main.removeCallbacks(fallTimeout);
    if (media != null) {
      media.release();
      media = null;
    }
    if (rugged != null) {
      unregisterReceiver(rugged);
      rugged = null;
    }
    if (socket != null) {
      socket.off();
      socket.disconnect();
      socket = null;
    }
    player.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  boolean micGranted() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean locationAllowed() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Affiche la notification de premier plan. Le type « micro » n'est déclaré que si
   * l'autorisation existe et que l'appel le demande ou qu'il était déjà actif ; en cas
   * de refus, le service reste au premier plan sans le micro.
   *
   * @param tryMic tenter de déclarer le type « micro »
   */
  void promote(boolean tryMic) {
    Notification notification = buildNotification();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      startForeground(TalkieNotifications.LISTEN_ID, notification);
      micActive = true;
      return;
    }
    // Lecture média toujours ; localisation en service si autorisée.
    int base = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    if (settings.onDuty() && locationAllowed()) {
      base |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      startForeground(TalkieNotifications.LISTEN_ID, notification, base);
      micActive = true;
      return;
    }
    // Android 11+ : le type micro peut être refusé, on retombe alors sur les autres types.
    if (!micGranted() || (!tryMic && !micActive)) {
      try {
        startForeground(TalkieNotifications.LISTEN_ID, notification, base);
      } catch (RuntimeException e) {
        startForeground(TalkieNotifications.LISTEN_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      }
      return;
    }
    try {
      startForeground(
        TalkieNotifications.LISTEN_ID,
        notification,
        base | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      );
      micActive = true;
    } catch (RuntimeException e) {
      Log.w(TAG, "Micro d'arrière-plan refusé : " + e.getMessage());
      // On conserve un service vivant (réception, bulle) sans prétendre que le micro tourne.
      micActive = false;
      try {
        startForeground(TalkieNotifications.LISTEN_ID, notification, base);
      } catch (RuntimeException innerFail) {
        startForeground(TalkieNotifications.LISTEN_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      }
    }
  }

  /** Garantit le type « micro » du service de premier plan ; false s'il est refusé. */
  boolean ensureMicrophone() {
    if (!micGranted()) return false;
    if (!micActive) promote(true);
    return micActive;
  }

  /** Démarre ou arrête l'acquisition de localisation selon le statut de service et l'autorisation. */
  private void applyDuty() {
    if (locations == null) {
      locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    }
    locations.removeUpdates(locationListener);
    if (!settings.onDuty() || !locationAllowed()) return;
    try {
      promote(false);
      for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
        if (!locations.isProviderEnabled(provider)) continue;
        locations.requestLocationUpdates(provider, 30_000L, 25f, locationListener, Looper.getMainLooper());
      }
    } catch (SecurityException | IllegalArgumentException failure) {
      Log.w(TAG, "Localisation indisponible : " + failure.getMessage());
    }
  }

  private JSONObject position(Location location) throws Exception {
    JSONObject value = new JSONObject()
      .put("lat", location.getLatitude())
      .put("lng", location.getLongitude())
      .put("acc", location.getAccuracy());
    if (location.hasSpeed()) value.put("speed", location.getSpeed());
    if (location.hasBearing()) value.put("heading", location.getBearing());
    // Niveau de batterie (0..1).
    BatteryManager battery = (BatteryManager) getSystemService(BATTERY_SERVICE);
    if (battery != null) value.put("battery", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100D);
    return value;
  }

  private void sendLocation(Location location) {
    lastLocation = location;
    if (appVisible || socket == null || !socket.connected()
        || System.currentTimeMillis() - lastLocationSent < 15_000L) return;
    lastLocationSent = System.currentTimeMillis();
    try {
      socket.emit("loc:update", position(location));
    } catch (Exception ignored) {}
  }

  private void applySettings() {
    prefs = settings.channelPrefs();

    updateBubble();
    applyHeadset();
    applyRugged();
    applyFall();
    updateNotification();
  }

  /** Affiche/masque la bulle selon le réglage, la visibilité de l'application et la session. */
  private void updateBubble() {
    boolean want = settings.bubble() && !appVisible && settings.userId() != null;
    if (!want) {
      bubble.hide();
      return;
    }
    if (!bubble.shown()) bubble.show(settings.talkChannelName());
    if (tx.state() == TalkieTransmitter.TALKING) bubble.talking();
    else if (tx.state() == TalkieTransmitter.STARTING) bubble.starting();
    else if (speaking != null) bubble.receiving(speakingName);
    else bubble.show(settings.talkChannelName());
  }

  /** Boutons de casque Bluetooth via une session média (réservée au réglage « casque »). */
  private void applyHeadset() {
    if (!settings.headset()) {
      if (media != null) {
        media.release();
        media = null;
      }
      return;
    }
    if (media != null) return;
    media = new MediaSession(this, "PrivoTalk");
    media.setCallback(new MediaSession.Callback() {
      @Override
      public boolean onMediaButtonEvent(Intent mediaIntent) {
        KeyEvent event = mediaIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || !TalkieKeys.isHeadsetKey(event.getKeyCode())) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          TalkieKeys.down(TalkieService.this, TalkieKeys.SRC_HEADSET);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
          TalkieKeys.up(TalkieService.this, TalkieKeys.SRC_HEADSET);
        }
        return true;
      }
    });
    media.setPlaybackState(new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
      .setState(PlaybackState.STATE_PLAYING, 0L, 1)
      .build());
    media.setActive(true);
    // Courte lecture silencieuse (100 ms de PCM nul) après l'activation de la session.
    new Thread(() -> {
      try {
        AudioTrack track = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
          .setAudioFormat(new AudioFormat.Builder()
            .setSampleRate(16000).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
          .setBufferSizeInBytes(3200).setTransferMode(AudioTrack.MODE_STATIC).build();
        track.write(new short[1600], 0, 1600);
        track.play();
        Thread.sleep(200);
        track.release();
      } catch (Exception ignored) {
      }
    }).start();
  }

  /** Boutons PTT des appareils durcis, reçus par diffusion (TalkieKeys.RUGGED_ACTIONS). */
  private void applyRugged() {
    if (rugged != null) return;
    IntentFilter filter = new IntentFilter();
    for (String[] pair : TalkieKeys.RUGGED_ACTIONS) {
      filter.addAction(pair[0]);
      filter.addAction(pair[1]);
    }
    rugged = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent broadcast) {
        String action = broadcast.getAction();
        if (action == null || settings.userId() == null) return;
        for (String[] pair : TalkieKeys.RUGGED_ACTIONS) {
          if (action.equals(pair[0])) TalkieKeys.down(context, TalkieKeys.SRC_RUGGED);
          else if (action.equals(pair[1])) TalkieKeys.up(context, TalkieKeys.SRC_RUGGED);
        }
      }
    };
    ContextCompat.registerReceiver(this, rugged, filter, ContextCompat.RECEIVER_EXPORTED);
  }

  private void applyFall() {
    // Détection de chute active seulement si le réglage est activé et en service.
    fall.setEnabled(settings.fall() && settings.onDuty());
  }

  private JSONObject prefOf(String channel) {
    JSONObject value = prefs.optJSONObject(channel);
    return value != null ? value : new JSONObject();
  }

  /** Appui PTT : connecte au besoin puis démarre l'émission sur le salon de parole. */
  private void talk() {
    if (socket == null) connect();
    tx.start(socket, settings.talkChannel());
  }

  private void toggleTalk() {
    if (tx.active()) tx.stop();
    else talk();
  }

  private void openApp() {
    try {
      TalkieNotifications.openApp(this, null, 3).send();
    } catch (Exception ignored) {
    }
  }

  private void connect() {
    // Sans cookie de session, pas d'écoute possible.
    String cookie = settings.cookieHeader();
    if (cookie == null) {
      Log.w(TAG, "Pas de session : écoute impossible tant que l'utilisateur ne s'est pas reconnecté");
      stopSelf();
      return;
    }
    Map<String, String> auth = new HashMap<>();
    auth.put("catchup", "true");
    auth.put("client", "android");
    IO.Options options = IO.Options.builder()
      .setPath("/socket.io")
      .setTransports(new String[] { "websocket" })
      .setReconnection(true)
      .setReconnectionDelay(1000)
      .setReconnectionDelayMax(15000)
      .setExtraHeaders(Collections.singletonMap("Cookie", Collections.singletonList(cookie)))
      .setAuth(auth)
      .build();
    socket = IO.socket(URI.create(settings.serverUrl()), options);
    final String me = settings.userId();

    socket.on(Socket.EVENT_CONNECT, (Object... args) -> {
      if (fallToSend) main.post(this::sendFallSos);
    });

    socket.on("ptt:start", (Object... args) -> {
      JSONObject header = (JSONObject) args[0];
      if (appVisible || me.equals(header.optString("senderId"))) return;
      String channel = header.isNull("groupId")
        ? "u:" + header.optString("senderId")
        : "g:" + header.optString("groupId");
      JSONObject pref = prefOf(channel);
      boolean priority = pref.optBoolean("priority");
      if (pref.optBoolean("muted") && !priority) return;
      if (header.optBoolean("e2e")) e2e.put(header.optString("txId"), channel);
      int volume = Math.max(0, Math.min(150, pref.optInt("volume", 100)));
      if (player.begin(header.optString("txId"), volume / 100f, priority)) {
        JSONObject from = header.optJSONObject("from");
        speaking = header.optString("txId");
        speakingName = from != null ? from.optString("name") : getString(R.string.tk_someone);
        main.post(() -> {
          updateListening(getString(R.string.tk_speaking, speakingName, header.optString("channelName")));
          updateBubble();
        });
      }
    });

    socket.on("ptt:audio", (Object... args) -> {
      if (appVisible || args.length < 2 || !(args[1] instanceof byte[])) return;
      String txId = (String) args[0];
      byte[] chunk = (byte[]) args[1];
      String channel = e2e.get(txId);
      if (channel != null) {
        chunk = vault.open(channel, chunk);
        if (chunk == null) return;
      }
      player.write(txId, chunk);
    });

    socket.on("ptt:end", (Object... args) -> {
      JSONObject end = (JSONObject) args[0];
      String txId = end.optString("txId");
      e2e.remove(txId);
      boolean heard = txId.equals(player.current()) && player.played();
      player.end(txId, "preempted".equals(end.optString("reason")));
      // Accusé d'écoute seulement si l'audio a réellement été joué.
      if (heard && socket != null) socket.emit("ptt:heard", txId);
      if (txId.equals(speaking)) {
        speaking = null;
        main.post(() -> {
          updateListening(null);
          updateBubble();
        });
      }
    });

    socket.on("ptt:revoked", (Object... args) -> {
      JSONObject revocation = (JSONObject) args[0];
      tx.revoked(revocation.optString("txId"));
    });

    socket.on("ring", (Object... args) -> {
      JSONObject ring = (JSONObject) args[0];
      if (appVisible) return;
      JSONObject from = ring.optJSONObject("from");
      String channel = ring.isNull("groupId")
        ? "u:" + ring.optString("senderId")
        : "g:" + ring.optString("groupId");
      TalkieNotifications.showRing(this,
        getString(R.string.tk_ring_title, from != null ? from.optString("name") : getString(R.string.tk_someone)),
        ring.isNull("groupId") ? getString(R.string.tk_private_call) : ring.optString("channelName"),
        channel);
    });

    socket.on("sos", (Object... args) -> {
      JSONObject alert = (JSONObject) args[0];
      JSONObject user = alert.optJSONObject("user");
      if (appVisible || user == null || me.equals(user.optString("id"))) return;
      String name = user.optString("name");
      String kind = alert.optString("kind");
      int title = "SOS".equals(kind) ? R.string.tk_sos_title
        : "FALL".equals(kind) ? R.string.tk_fall_alert_title : R.string.tk_lone_title;
      TalkieNotifications.showSos(this, getString(title, name), getString(R.string.tk_alert_body), alert.optString("id"));
    });

    socket.on("checkin:request", (Object... args) -> {
      if (appVisible) return;
      TalkieNotifications.showRing(this,
        getString(R.string.tk_checkin_title),
        getString(R.string.tk_checkin_body),
        null);
    });

    socket.on("message:new", (Object... args) -> {
      JSONObject message = (JSONObject) args[0];
      // Pas de notification quand l'application est visible ni pour son propre message.
      if (appVisible || me.equals(message.optString("senderId"))) return;
      showMessage(message);
    });

    socket.on("session:revoked", (Object... args) -> main.post(this::wipe));

    socket.on("connect_error", (Object... args) -> {
      String err = args.length > 0 && args[0] instanceof JSONObject
        ? ((JSONObject) args[0]).optString("message") : String.valueOf(args.length > 0 ? args[0] : "");
      // Session refusée : on arrête tout et on efface les clés.
      if (err.contains("unauthorized")) {
        Log.w(TAG, "Session refusée : arrêt de l'écoute et effacement des clés");
        main.post(this::wipe);
      }
    });

    socket.connect();
  }

  /** Déconnexion forte : rien ne doit survivre à une session révoquée. */
  private void wipe() {
    vault.clear();
    settings.clear();
    stopSelf();
  }

  /**
   * Notification d'un nouveau message : titre « Expéditeur · Groupe », corps avec
   * préfixe média.
   */
  private void showMessage(JSONObject message) {
    JSONObject sender = message.optJSONObject("sender");
    String from = sender != null ? sender.optString("name") : "";
    String group = message.optString("groupName", "");
    String title = !group.isEmpty() && !message.isNull("groupId")
      ? from + " · " + group
      : getString(R.string.tk_private_suffix, from);
    if (message.optBoolean("announce")) title = "📢 " + title;
    String kind = message.optString("kind");
    String channel = message.isNull("groupId")
      ? "u:" + message.optString("senderId")
      : "g:" + message.optString("groupId");
    // Message chiffré de bout en bout : on ne montre que la nature, jamais le contenu.
    if (message.optBoolean("encrypted")) {
      TalkieNotifications.showMessage(this, title,
        getString("VOICE".equals(kind) ? R.string.tk_encrypted_voice
          : "TEXT".equals(kind) ? R.string.tk_encrypted_message : R.string.tk_encrypted_media), channel);
      return;
    }
    String prefix;
    switch (kind) {
      case "VOICE": prefix = getString(R.string.tk_voice); break;
      case "IMAGE": prefix = getString(R.string.tk_photo); break;
      case "VIDEO": prefix = getString(R.string.tk_video); break;
      default: prefix = message.optString("body"); break;
    }
    // Vocal, photo, vidéo : préfixe + légende éventuelle. Autres : corps seul.
    String body = !kind.matches("VOICE|IMAGE|VIDEO") || message.optString("body").isEmpty()
      ? prefix : prefix + " — " + message.optString("body");
    TalkieNotifications.showMessage(this, title, body, channel);
  }

  private Notification buildNotification() {
    boolean talking = tx != null && tx.active();
    String channelName = settings.talkChannelName();
    String text = talking ? getString(R.string.tk_on_air, channelName)
      : listeningText != null ? listeningText : getString(R.string.tk_listening);
    return TalkieNotifications.listening(this, text, settings.talkChannel() != null ? channelName : null, talking);
  }

  private void updateListening(String text) {
    listeningText = text;
    updateNotification();
  }

  private void updateNotification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    try {
      manager.notify(TalkieNotifications.LISTEN_ID, buildNotification());
    } catch (SecurityException ignored) {
      // Notifications non autorisées : le service continue sans afficher.
    }
  }

  /**
   * Détection locale de chute : compte à rebours de 30 s annulable, alarme + vibreur,
   * puis alerte (kind FALL) avec position à l'expiration.
   */
  private void onFall() {
    if (fallPending || settings.userId() == null) return;
    fallPending = true;
    TalkieNotifications.showFall(this);
    TalkiePlugin.emitFall();
    try {
      fallAlarm = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
      if (fallAlarm != null) {
        fallAlarm.setAudioAttributes(
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        fallAlarm.play();
      }
      Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (vibrator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(new long[] { 0, 700, 300 }, 0));
      }
    } catch (Exception ignored) {
    }
    main.postDelayed(fallTimeout, FALL_COUNTDOWN_MS);
  }

  private void stopFallAlarm() {
    if (fallAlarm != null) {
      try {
        fallAlarm.stop();
      } catch (Exception ignored) {
      }
      fallAlarm = null;
    }
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibrator != null) vibrator.cancel();
  }

  /** Annulation de l'alerte de chute en attente. */
  private void fallOk() {
    main.removeCallbacks(fallTimeout);
    stopFallAlarm();
    fallPending = false;
    fallToSend = false;
    TalkieNotifications.cancelFall(this);
  }

  private void sendFallSos() {
    stopFallAlarm();
    fallPending = false;
    if (socket == null || !socket.connected()) {
      // Réseau absent : l'envoyer dès le prochain (ré)établissement de la connexion.
      fallToSend = true;
      if (socket != null) socket.connect();
      return;
    }
    fallToSend = false;
    try {
      JSONObject payload = new JSONObject().put("kind", "FALL");
      // Dernière position reçue, sinon la dernière position GPS connue du système.
      Location fix = lastLocation;
      if (fix == null && locations != null && locationAllowed()) {
        try {
          fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ignored) {
        }
      }
      if (fix != null) payload.put("pos", position(fix));
      socket.emit("sos:trigger", payload);
      TalkieNotifications.showFallSent(this);
    } catch (Exception e) {
      Log.w(TAG, "Alerte de chute non envoyée : " + e.getMessage());
    }
  }
}
