/*
 * Starts MainActivity once through the Capacitor bridge and checks what the start leaves behind:
 * six plugins registered under their names, the start page requested in the WebView and the
 * notification channel "nachrichten". It then prints the result and takes the activity through
 * pause, stop and destroy.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity through the real Capacitor bridge, as README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithAllPluginsAndTheStartPage() {
    App app = new App();
    String[] plugins = {"Huelle", "NativeAuth", "NativeFiles", "NativeChrome", "ApkUpdate", "Gespraech"};
    // The plugin name is the assertion message, so a failure tells which registration is missing.
    for (String plugin : plugins) assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
    // getLastLoadedUrl gives the last URL the WebView was asked to load, not a page that finished
    // loading.
    assertEquals("https://konferenz.example/app/meet/", shadowOf(app.webView).getLastLoadedUrl());
    assertNotNull(app.activity.getSystemService(NotificationManager.class).getNotificationChannel("nachrichten"));
    System.out.println("Gestartet: " + shadowOf(app.webView).getLastLoadedUrl() + " mit " + String.join(", ", plugins)
      + " und dem Kanal \"nachrichten\"");
    // The test fails if any of these lifecycle steps throws.
    app.controller.pause().stop().destroy();
    System.out.println("Pausiert, gestoppt und beendet.");
  }
}
