/*
 * Tests keeping a call alive through the Gespraech plugin and the GespraechDienst service.
 * beginnen sets keep-screen-on, starts the foreground service with a shortened title and routes
 * audio, reporting each route change as a tonweg event; beenden undoes all three. The event
 * listener is registered before beginnen, so route events arrive as further replies to
 * addListener.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;

/** Keeping a call alive, through MainActivity and the registered Gespraech plugin. */
@RunWith(RobolectricTestRunner.class)
public class GespraechTest {
  /**
   * Reads FLAG_KEEP_SCREEN_ON straight from the window's attributes.
   */
  private static boolean bildschirmAn(App app) {
    return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  /**
   * Adds a communication device to the shadow AudioManager and idles the main looper so the
   * plugin's device callback runs, then waits for the addListener reply that carries the event.
   */
  private static JSONObject tonweg(App app, AudioManager audio, int typ) throws Exception {
    shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(typ).build(), true);
    shadowOf(Looper.getMainLooper()).idle();
    return app.antwort("addListener").getJSONObject("data");
  }

  @Test
  public void beginnenKeepsTheCallAliveAndBeendenUndoesIt() throws Exception {
    App app = new App();
    ShadowApplication shadow = shadowOf(app.activity.getApplication());
    // With both permissions the result reports screen, background and bluetooth all true.
    shadow.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
    AudioManager audio = app.activity.getSystemService(AudioManager.class);
    app.anmelden("Gespraech", "tonweg");
    // A 130 character title arrives in the service intent as 120 characters, so beginnen truncates
    // it.
    JSONObject ergebnis = app.aufrufen("Gespraech", "beginnen", new JSONObject().put("titel", "x".repeat(130))).getJSONObject("data");
    assertTrue(ergebnis.getBoolean("bildschirmAn"));
    assertTrue(ergebnis.getBoolean("hintergrund"));
    assertTrue(ergebnis.getBoolean("bluetooth"));
    assertTrue(bildschirmAn(app));

    Intent start = shadow.getNextStartedService();
    assertEquals(120, start.getStringExtra(GespraechDienst.TITEL).length());
    // Robolectric only records the started service, so it is built from the captured intent and
    // started here to get its notification.
    GespraechDienst dienst = Robolectric.buildService(GespraechDienst.class, start).create().startCommand(0, 1).get();
    Notification meldung = shadowOf(dienst).getLastForegroundNotification();
    assertEquals("gespraech", meldung.getChannelId());
    assertEquals(app.activity.getString(R.string.gespraech_laeuft), meldung.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("x".repeat(120), meldung.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.mipmap.product_icon, meldung.getSmallIcon().getResId());
    assertTrue((meldung.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    // A wired headset is reported as "kabel" and becomes the communication device.
    assertEquals("kabel", tonweg(app, audio, AudioDeviceInfo.TYPE_WIRED_HEADSET).getString("weg"));
    assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
    // Robolectric's built devices share one id, so the route stays; the event still goes out.
    assertEquals("bluetooth", tonweg(app, audio, AudioDeviceInfo.TYPE_BLUETOOTH_SCO).getString("weg"));

    // After beenden the screen flag is cleared, the service is stopped and no communication device
    // remains.
    app.aufrufen("Gespraech", "beenden", new JSONObject());
    assertFalse(bildschirmAn(app));
    assertEquals(GespraechDienst.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    assertNull(audio.getCommunicationDevice());
  }

  @Test
  public void withoutMicrophonePermissionNoServiceStarts() throws Exception {
    // Without RECORD_AUDIO no service starts and hintergrund is false, yet the screen is still
    // kept on.
    App app = new App();
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    JSONObject ergebnis = app.aufrufen("Gespraech", "beginnen", new JSONObject()).getJSONObject("data");
    assertFalse(ergebnis.getBoolean("hintergrund"));
    assertTrue(bildschirmAn(app));
    assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
  }
}
