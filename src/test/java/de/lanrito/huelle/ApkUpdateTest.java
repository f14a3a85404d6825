/*
 * Tests the ApkUpdate plugin end to end over a real HTTP feed on the loopback address. Each test
 * starts a server on a free port, writes its /feed URL into the plugin's config, registers
 * handlers for output-metadata.json and the APK, then calls check and install through App.aufrufen
 * as the page would. The server handlers must exist before a call, since the plugin fetches the
 * metadata again on every call. install resolves only while BuildConfig.DIRECT_UPDATES is set, so
 * the success assertions need a test build with it on.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApkUpdate against a feed served on this machine, through the registered plugin. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
  /**
   * Arbitrary bytes rather than a real package; the install test only compares the file the
   * FileProvider serves against them byte for byte.
   */
  private static final byte[] APK = "PK apk bytes".getBytes(StandardCharsets.UTF_8);
  private HttpServer server;
  private App app;

  /**
   * Builds the metadata the plugin reads as elements[0], with versionName "1.0." + (versionCode -
   * 10000), so 10002 gives "1.0.2"; outputFile meet.apk resolves against the feed URL to
   * /feed/meet.apk.
   */
  private void feed(int versionCode) throws Exception {
    byte[] metadata = new JSONObject().put("elements", new org.json.JSONArray().put(new JSONObject()
      .put("versionCode", versionCode).put("versionName", "1.0." + (versionCode - 10000))
      .put("outputFile", "meet.apk"))).toString().getBytes(StandardCharsets.UTF_8);
    // Each handler sends the exact body length before writing, and close ends the exchange so the
    // plugin's openStream sees the whole body.
    server.createContext("/feed/output-metadata.json", exchange -> {
      exchange.sendResponseHeaders(200, metadata.length);
      exchange.getResponseBody().write(metadata);
      exchange.close();
    });
    server.createContext("/feed/meet.apk", exchange -> {
      exchange.sendResponseHeaders(200, APK.length);
      exchange.getResponseBody().write(APK);
      exchange.close();
    });
  }

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, read back below through getAddress for the feed
    // URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
    app = new App();
    // Puts the feed into the plugin's own config JSON, which getConfig().getString("feed", ...)
    // reads before falling back to BuildConfig.FEED; the missing trailing slash is added by the
    // plugin.
    app.activity.getBridge().getPlugin("ApkUpdate").getInstance().getConfig().getConfigJSON()
      .put("feed", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
  }

  /**
   * stop(0) closes at once, without waiting for open exchanges.
   */
  @After
  public void stop() { server.stop(0); }

  @Test
  public void newerVersionIsReportedAndInstalled() throws Exception {
    feed(10002);
    // aufrufen answers Capacitor's reply, whose success flag and data object carry the resolved
    // result.
    JSONObject check = app.aufrufen("ApkUpdate", "check", new JSONObject());
    assertTrue(check.getBoolean("success"));
    assertTrue(check.getJSONObject("data").getBoolean("available"));
    assertEquals("1.0.2", check.getJSONObject("data").getString("version"));

    assertTrue(app.aufrufen("ApkUpdate", "install", new JSONObject()).getBoolean("success"));
    Intent installer = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // A content scheme shows the APK went through the FileProvider rather than as a file URI.
    assertEquals("content", installer.getData().getScheme());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Reading through the content resolver proves the granted URI maps to the downloaded cache
    // file.
    try (InputStream input = app.activity.getContentResolver().openInputStream(installer.getData())) {
      input.transferTo(bytes);
    }
    assertArrayEquals(APK, bytes.toByteArray());
  }

  @Test
  public void sameVersionIsNotAvailable() throws Exception {
    // An equal versionCode is not newer, because the plugin compares with a strict greater-than.
    feed(BuildConfig.VERSION_CODE);
    JSONObject check = app.aufrufen("ApkUpdate", "check", new JSONObject());
    assertFalse(check.getJSONObject("data").getBoolean("available"));
  }

  @Test
  public void unreadableFeedRejects() throws Exception {
    // Only the metadata path is served, and with text that is not JSON, so latest() throws and
    // both check and install reject.
    server.createContext("/feed/output-metadata.json", exchange -> {
      byte[] body = "kein json".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    assertFalse(app.aufrufen("ApkUpdate", "check", new JSONObject()).getBoolean("success"));
    assertFalse(app.aufrufen("ApkUpdate", "install", new JSONObject()).getBoolean("success"));
    // No installer intent may start after a rejected install.
    assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
  }
}
