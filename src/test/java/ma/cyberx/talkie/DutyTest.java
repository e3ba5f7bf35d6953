package ma.cyberx.talkie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import io.socket.client.Socket;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Duty: locations (P4) and fall detection with its alert (V6, P9). */
@RunWith(RobolectricTestRunner.class)
public class DutyTest {
    private Rig rig;
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void start() throws Exception {
        rig = new Rig("u1", Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(rig.app.getSystemService(SensorManager.class)).addSensor(accel);
        shadowOf(rig.app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        rig.configure("u1");
        rig.hide();
    }

    @After
    public void close() throws Exception {
        rig.close();
    }

    private static Location at(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-7.6);
        l.setAccuracy(5);
        l.setSpeed(2);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void onDutyLocationsGoToTheServerAtMostEvery15Seconds() throws Exception {
        LocationManager lm = rig.app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        rig.call("setDuty", "{on: true}");
        rig.web.pump();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        shadowOf(lm).simulateLocation(at(33.1));
        assertEquals("u1 loc:update {\"lat\":33.1,\"lng\":-7.6,\"acc\":5,\"speed\":2,\"battery\":0.8}", rig.line("u1 loc:update"));
        // Robolectric delivers one fix per 30 s asked; the app sends one per 15 s of wall time.
        idle(30);
        shadowOf(lm).simulateLocation(at(33.2));
        rig.show();
        idle(30);
        Thread.sleep(15_000);
        shadowOf(lm).simulateLocation(at(33.3));
        rig.web.pump();
        rig.hide();
        idle(30);
        shadowOf(lm).simulateLocation(at(33.4));
        assertTrue(rig.line("u1 loc:update").contains("33.4"));

        rig.call("setDuty", "{on: false}");
        rig.web.pump();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** Accelerometer readings of a fall, 50 ms apart: free fall, impact, then lying still for 10 s. */
    private void fall(float still) {
        SensorManager sm = rig.app.getSystemService(SensorManager.class);
        float[] g = new float[3 + 1 + 220];
        g[3] = 30;
        for (int i = 4; i < g.length; i++) g[i] = still;
        for (float z : g) {
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { 0, 0, z }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The fall notification's title, or null. */
    private String fallNote() {
        Notification n = shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(TalkieNotifications.FALL_ID);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aFallIsAlertedUnlessCancelled() throws Exception {
        idle(60); // alerts are a minute apart
        rig.web.listen("fall");
        fall(9.8f);
        assertNull(fallNote());
        shadowOf(rig.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(33.5));
        rig.call("setPttOptions", "{fall: true}");
        rig.call("setDuty", "{on: true}");
        rig.web.pump();
        fall(0.5f); // moving after the impact: not a fall
        assertNull(fallNote());

        fall(9.8f);
        rig.web.pump();
        assertEquals("Chute détectée", fallNote());
        assertEquals(1, rig.web.received().stream().filter(m -> "fall".equals(rig.web.eventOf(m))).count());
        ((Socket) Rig.field(TalkieService.class, "socket", rig.web.service())).disconnect(); // the alert waits for the connection
        rig.line("u1 disconnect");
        idle(30);
        assertTrue(rig.line("u1 sos:trigger").startsWith("u1 sos:trigger {\"kind\":\"FALL\",\"pos\":{\"lat\":33.5"));
        assertEquals("Alerte de chute envoyée", fallNote());

        idle(60);
        fall(9.8f);
        assertEquals("Chute détectée", fallNote());
        rig.call("cancelFall", "{}");
        assertNull(fallNote());

        idle(60);
        fall(9.8f);
        shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(TalkieNotifications.FALL_ID)
            .actions[0].actionIntent.send();
        rig.web.pump();
        assertNull(fallNote());
        idle(30);
        rig.web.await(() -> false, 300);
        assertEquals(1, rig.server.lines().stream().filter(l -> l.startsWith("u1 sos:trigger")).count());
    }
}
