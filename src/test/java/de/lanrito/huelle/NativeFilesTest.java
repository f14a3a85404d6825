/*
 * Tests chunked file export through MainActivity and the euNativeFiles web message object. begin
 * takes name, size and type and answers a token; chunk adds base64 data for that token; finish
 * opens a share chooser over a content URI. Files live under cache/exports, and dateien counts
 * them to show that every fault, and a page reload, leaves no partial file.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File export through MainActivity as the app joins NativeFiles. */
@RunWith(RobolectricTestRunner.class)
public class NativeFilesTest {
  private static final String FEHLER = "Datei konnte nicht exportiert werden. Bitte erneut versuchen.";
  private App app;
  /**
   * Raised for each message so every request carries its own id.
   */
  private int id;

  @Before
  public void start() {
    app = new App();
    app.laden(App.SEITE);
  }

  private JSONObject senden(String action, Object... felder) throws Exception {
    JSONObject nachricht = new JSONObject().put("id", String.valueOf(++id)).put("action", action);
    // felder holds alternating key and value pairs, added to the message as fields.
    for (int i = 0; i < felder.length; i += 2) nachricht.put((String) felder[i], felder[i + 1]);
    return App.senden("euNativeFiles", nachricht);
  }

  private String begin(String name, long size) throws Exception {
    return senden("begin", "name", name, "size", size, "type", "text/plain").getString("value");
  }

  /**
   * NO_WRAP keeps the base64 text on one line.
   */
  private static String base64(String text) { return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP); }

  private long dateien() throws Exception {
    // Files.walk throws when the start path is missing, so the count expects the exports folder to
    // exist.
    try (Stream<java.nio.file.Path> pfade = Files.walk(new File(app.activity.getCacheDir(), "exports").toPath())) {
      return pfade.filter(Files::isRegularFile).count();
    }
  }

  @Test
  public void twoChunksEndInTheChooserWithTheSameBytes() throws Exception {
    // 11 is the byte length of "Hallo " (6) plus "Welt!" (5), the two chunks sent next.
    String token = begin("Protokoll.txt", 11);
    assertTrue(senden("chunk", "token", token, "data", base64("Hallo ")).getBoolean("value"));
    assertTrue(senden("chunk", "token", token, "data", base64("Welt!")).getBoolean("value"));
    assertTrue(senden("finish", "token", token).getBoolean("value"));

    Intent chooser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the send intent, whose stream extra is the content URI read back below.
    Intent senden = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("text/plain", senden.getType());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream input = app.activity.getContentResolver().openInputStream(
        senden.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
      input.transferTo(bytes);
    }
    assertEquals("Hallo Welt!", bytes.toString());
  }

  @Test
  public void faultsAnswerTheErrorAndLeaveNoPartialFile() throws Exception {
    // A name with line breaks and a size one byte over 64 MiB are both refused at begin.
    assertEquals(FEHLER, senden("begin", "name", "a\n\nb", "size", 1).getString("error"));
    assertEquals(FEHLER, senden("begin", "name", "gross.bin", "size", 64L * 1024 * 1024 + 1).getString("error"));

    String token = begin("a.txt", 4);
    // While one export is open a second begin fails, a wrong token fails, and finish after 2 of 4
    // bytes fails and removes the file.
    assertEquals(FEHLER, senden("begin", "name", "b.txt", "size", 1).getString("error"));
    assertEquals(FEHLER, senden("chunk", "token", "falsch", "data", base64("ab")).getString("error"));
    senden("chunk", "token", token, "data", base64("ab"));
    assertEquals(FEHLER, senden("finish", "token", token).getString("error"));
    assertEquals(0, dateien());

    token = begin("a.txt", 4);
    // A chunk that would pass the declared size, 5 bytes against 4, is refused and its file
    // removed.
    assertEquals(FEHLER, senden("chunk", "token", token, "data", base64("abcde")).getString("error"));
    assertEquals(0, dateien());

    token = begin("a.txt", 4);
    senden("chunk", "token", token, "data", base64("ab"));
    // Loading a page drops the open export with its file, and its token no longer works.
    app.laden(App.SEITE);
    assertEquals(0, dateien());
    assertEquals(FEHLER, senden("chunk", "token", token, "data", base64("cd")).getString("error"));
  }
}
