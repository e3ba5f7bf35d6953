/*
 * Builds and posts every native notification the app shows: the persistent listening notification,
 * the fall countdown and its follow-up, SOS alerts, incoming-call rings and message notifications.
 * Each show method first makes sure the Android channels exist, then builds a notification whose
 * tap opens MainActivity through openApp, and posts it under an integer id. The ids fall into
 * separate ranges (1, 2, 500–899, 900–989, 990, 1000–100999), so notifications of different kinds
 * never replace each other. Notifications of the same kind and the same key do replace each other.
 * If posting throws a SecurityException, for example because the notification permission is
 * missing, the notification is silently dropped.
 */
package ma.cyberx.talkie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Notifications natives :
 *  LISTEN_ID — notification persistante du service d'écoute ;
 *  SOS (900+) — alerte critique, canal à son d'alarme, vibration forte.
 *    Tap → ouvre l'appli.
 */
final class TalkieNotifications {
  private TalkieNotifications() {}

  /**
   * Id of the ongoing listening notification; it sits below every other id range used here.
   */
  static final int LISTEN_ID = 1;
  /**
   * Sits just above the SOS range (900–989), so a fall notification never overwrites an SOS alert
   * and cancelFall only removes the fall notification.
   */
  static final int FALL_ID = 990; // chute détectée — compte à rebours (s'efface seule)
  static final String CH_LISTEN = "listening", CH_SOS = "sos", CH_RING = "ring", CH_MESSAGES = "messages";
  static final String EXTRA_CHANNEL = "talkie_channel"; // canal à ouvrir au tap

  /**
   * Channels only exist from Android O, so older versions return at once. Creating a channel that
   * already exists only refreshes its name and description, which makes repeated calls harmless.
   * The sound and vibration settings below only take effect when a channel is created for the
   * first time.
   */
  static void ensureChannels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel listen = new NotificationChannel(
        CH_LISTEN, ctx.getString(R.string.tk_listening_channel), NotificationManager.IMPORTANCE_LOW);
    listen.setDescription(ctx.getString(R.string.tk_listening_desc));
    listen.setShowBadge(false);
    NotificationChannel msg = new NotificationChannel(CH_MESSAGES,
        ctx.getString(R.string.tk_messages_channel), NotificationManager.IMPORTANCE_HIGH);
    msg.setDescription(ctx.getString(R.string.tk_messages_desc));
    NotificationChannel ring = new NotificationChannel(CH_RING,
        ctx.getString(R.string.tk_ring_channel), NotificationManager.IMPORTANCE_HIGH);
    ring.setDescription(ctx.getString(R.string.tk_ring_desc));
    ring.enableVibration(true);
    // The Android pattern alternates off and on times in milliseconds: no delay, then three 400 ms
    // buzzes separated by 200 ms pauses.
    ring.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
    ring.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
    nm.createNotificationChannel(listen);
    nm.createNotificationChannel(msg);
    nm.createNotificationChannel(ring);
    NotificationChannel sos = new NotificationChannel(
        CH_SOS, ctx.getString(R.string.tk_sos_channel), NotificationManager.IMPORTANCE_HIGH);
    sos.setDescription(ctx.getString(R.string.tk_sos_desc));
    sos.enableVibration(true);
    // Same shape as the ring pattern but stronger, with three 800 ms buzzes and 300 ms pauses. It
    // is paired with the alarm sound and alarm audio usage.
    sos.setVibrationPattern(new long[]{0, 800, 300, 800, 300, 800});
    sos.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    nm.createNotificationChannel(sos);
  }

  /**
   * reqCode should be the id of the notification this intent belongs to. PendingIntents whose
   * intents differ only in extras are treated as the same, and FLAG_UPDATE_CURRENT would overwrite
   * one notification's channel extra with another's. A null channel adds no extra, so the activity
   * simply opens.
   */
  static PendingIntent openApp(Context ctx, String channel, int reqCode) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_NEW_TASK);
    if (channel != null) i.putExtra(EXTRA_CHANNEL, channel);
    return PendingIntent.getActivity(ctx, reqCode, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Rebuilt for each status change. setOnlyAlertOnce keeps those updates silent. The channel name
   * is appended to the title only when it is non-empty. The talk/stop action is added whenever
   * channelName is non-null, even when it is empty.
   */
  static Notification listening(Context ctx, String status, String channelName, boolean talking) {
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_LISTEN)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(channelName != null && !channelName.isEmpty()
            ? "PrivoTalk · " + channelName : "PrivoTalk")
        .setContentText(status)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(openApp(ctx, null, 0));
    if (channelName != null) {
      Intent i = new Intent(ctx, TalkieService.class).setAction(TalkieService.ACTION_TALK);
      // From Android O, a service started from a notification action while the app is in the
      // background must be started as a foreground service. Request code 7 keeps this intent apart
      // from the fall OK intent (8).
      PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? PendingIntent.getForegroundService(ctx, 7, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
          : PendingIntent.getService(ctx, 7, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // The label shows what tapping will do: stop while talking, talk otherwise.
      b.addAction(0, ctx.getString(talking ? R.string.tk_stop_action : R.string.tk_talk_action), pi);
    }
    return b.build();
  }

  /** Chute détectée : alerte fort impact, avec compte à rebours (s'efface
   *  seule après 35 s). Le FALL_OK est envoyé au service. */
  static void showFall(Context ctx) {
    ensureChannels(ctx);
    Intent ok = new Intent(ctx, TalkieService.class).setAction(TalkieService.ACTION_FALL_OK);
    PendingIntent pi = PendingIntent.getService(ctx, 8, ok,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(ctx, CH_SOS)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(ctx.getString(R.string.tk_fall_title))
        .setContentText(ctx.getString(R.string.tk_fall_body))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setTimeoutAfter(35000)
        .setUsesChronometer(true)
        .setContentIntent(openApp(ctx, null, FALL_ID))
        .addAction(0, ctx.getString(R.string.tk_fall_ok), pi)
        .build();
    // The countdown expires after 35 s through setTimeoutAfter. Until then, ongoing stops the user
    // from swiping it away, so it must be dismissed with the OK action, replaced or cancelled.
    try { NotificationManagerCompat.from(ctx).notify(FALL_ID, n); }
    catch (SecurityException ignored) {}
  }

  static void cancelFall(Context ctx) {
    NotificationManagerCompat.from(ctx).cancel(FALL_ID);
  }

  /** Alerte émise : remplace la notification de chute. */
  static void showFallSent(Context ctx) {
    // Posted under FALL_ID, so it replaces the countdown in place. Auto-cancel removes it when
    // tapped.
    Notification n = new NotificationCompat.Builder(ctx, CH_SOS)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(ctx.getString(R.string.tk_fall_sent))
        .setContentText(ctx.getString(R.string.tk_fall_sent_body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(openApp(ctx, null, FALL_ID))
        .setAutoCancel(true)
        .build();
    try { NotificationManagerCompat.from(ctx).notify(FALL_ID, n); }
    catch (SecurityException ignored) {}
  }

  /** Alerte SOS : son d'alarme + vibration forte (canal SOS). */
  static void showSos(Context ctx, String title, String body, String alertId) {
    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
    ensureChannels(ctx);
    // Clearing the sign bit keeps the hash non-negative before the modulo. The id therefore lands
    // in 900–989, with 900 used for a null alertId. Distinct alerts usually get separate
    // notifications, but two alerts whose hashes match modulo 90 replace each other.
    int id = 900 + (alertId == null ? 0 : (alertId.hashCode() & 0x7fffffff) % 90);
    Notification n = new NotificationCompat.Builder(ctx, CH_SOS)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true) // s'efface au tap (on ouvre l'appli)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setContentIntent(openApp(ctx, null, id))
        .build();
    try { NotificationManagerCompat.from(ctx).notify(id, n); }
    catch (SecurityException ignored) {}
  }

  /** Appel entrant : notification sonore + vibration de sonnerie, qui
   *  s'efface seule au bout de 30 s (timeoutAfter). Le tap ouvre l'appli
   *  sur le canal. */
  static void showRing(Context ctx, String title, String body, String channel) {
    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
    ensureChannels(ctx);
    // Ids fall in 500–899, and a null channel (the check-in reminder) always uses 500. A new ring
    // for the same channel replaces the previous one.
    int id = 500 + (channel == null ? 0 : (channel.hashCode() & 0x7fffffff) % 400);
    Notification n = new NotificationCompat.Builder(ctx, CH_RING)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setTimeoutAfter(30000)
        .setContentIntent(openApp(ctx, channel, id))
        .build();
    try { NotificationManagerCompat.from(ctx).notify(id, n); }
    catch (SecurityException ignored) {}
  }

  /** Nouveau message : notification prioritaire (le son/vibration du
   *  canal prévient), tap → ouvre l'appli sur le canal.
   *  L'ID est stable par canal → les messages suivants la remplacent. */
  static void showMessage(Context ctx, String title, String body, String channel) {
    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
    ensureChannels(ctx);
    // A null channel uses the fixed id 2; otherwise ids fall in 1000–100999. Each channel
    // therefore keeps a single notification that later messages overwrite.
    int id = channel == null ? 2 : 1000 + (channel.hashCode() & 0x7fffffff) % 100000;
    Notification n = new NotificationCompat.Builder(ctx, CH_MESSAGES)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setContentIntent(openApp(ctx, channel, id))
        .build();
    try { NotificationManagerCompat.from(ctx).notify(id, n); }
    catch (SecurityException ignored) {}
  }
}
