/*
 * Runs a three-phase accelerometer state machine. Readings below 0.35 g lasting 60 ms mark a free
 * fall, and a spike above 2.5 g within one second of it marks an impact. From 2 to 10 seconds
 * after the impact, readings near 1 g count as still. If nearly all counted readings were still,
 * the listener runs on the main thread, at most once every 60 seconds. setEnabled registers or
 * unregisters the sensor and clears the phase state.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Détection de chute par l'accéléromètre. Une chute libre suivie d'un choc
 * puis d'une immobilité prolongée appelle Listener.onFall, au plus une fois
 * par minute.
 */
final class TalkieFall implements SensorEventListener {
    private static final float G = 9.80665f;
    private final SensorManager sensors;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean running;

    private long freeFallSince = 0;
    private long freeFallAt = 0;
    private long impactAt = 0;
    private int stillSamples = 0;
    private int movingSamples = 0;
    private long lastAlert = 0;

    interface Listener { void onFall(); }

    TalkieFall(Context ctx, Listener listener) {
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    void setEnabled(boolean on) {
        // Does nothing if the state is unchanged or the device has no sensor service or
        // accelerometer.
        if (on == running || sensors == null) return;
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null) return;
        if (on)
            sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
        else
            sensors.unregisterListener(this);
        running = on;
        reset();
    }

    private void reset() {
        impactAt = freeFallAt = freeFallSince = 0;
        movingSamples = stillSamples = 0;
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    @Override public void onSensorChanged(SensorEvent e) {
        long now = SystemClock.elapsedRealtime();
        float x = e.values[0], y = e.values[1], z = e.values[2];
        // Magnitude in units of standard gravity: about 1 at rest, near 0 in free fall.
        float g = (float) Math.sqrt(x * x + y * y + z * z) / G;

        if (impactAt == 0) {
            // Phase de chute libre.
            if (g < 0.35f) {
                if (freeFallSince == 0) freeFallSince = now;
                // Refreshed on every free-fall reading after the first 60 ms, so the one-second
                // impact window counts from the last such reading.
                if (now - freeFallSince >= 60) freeFallAt = now;
            } else {
                freeFallSince = 0;
            }
            // Impact juste après la chute libre.
            if (freeFallAt != 0 && g > 2.5f && now - freeFallAt < 1000) {
                impactAt = now;
                stillSamples = movingSamples = 0;
            } else if (freeFallAt != 0 && now - freeFallAt > 1000) {
                // A free fall with no impact within a second is forgotten, so a later spike alone
                // does not count.
                freeFallAt = 0;
            }
        } else {
            // Après l'impact : ignorer 2 s, puis compter jusqu'à 10 s après le choc.
            if (now - impactAt < 2000) return;
            // Within 0.12 of 1 g counts as lying still; anything else counts as movement.
            if (Math.abs(g - 1f) < 0.12f) stillSamples++;
            else movingSamples++;
            if (now - impactAt >= 10000) {
                // At most one moving reading per ten still ones; 300 still readings allow 30
                // moving, and with fewer than 10 still readings integer division allows none.
                boolean wasStill = stillSamples > 0 && movingSamples <= stillSamples / 10;
                reset();
                // The state is reset whether or not the alert fires, so the next fall must start
                // again from free fall.
                if (wasStill && now - lastAlert > 60000) {
                    lastAlert = now;
                    main.post(listener::onFall);
                }
            }
        }
    }
}
