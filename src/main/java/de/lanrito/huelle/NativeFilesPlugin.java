/*
 * Exports a file of up to 64 MiB from the web page through a share chooser. Over "euNativeFiles",
 * begin opens a file in a random folder under cache/exports and returns a token, chunk appends
 * base64 data, finish checks the byte count and opens an ACTION_SEND chooser with a FileProvider
 * URI, and cancel drops the file. One export lives in the shared fields active, stream, token,
 * expected, written and started. It ends on finish, or through cancel on a cancel request, an
 * accepted error, the 60-second timer, navigation or destroy.
 */
package de.lanrito.huelle;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {
  /**
   * 64 * 1024 * 1024 = 67,108,864 bytes as the largest declared size.
   */
  private static final long LIMIT = 64L * 1024L * 1024L;
  private final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * Kept in a field so removeCallbacks finds the same Runnable that begin posts.
   */
  private final Runnable expire = this::cancel;
  private File active;
  private FileOutputStream stream;
  private String token, mime;
  /**
   * expected is the declared size, written counts received bytes, and started is the begin time in
   * milliseconds for the 60-second limit.
   */
  private long expected, written, started;

  public void navigationStarted() { cancel(); }

  /**
   * Returns to idle by stopping the timer, closing and deleting any partial file and clearing the
   * token; its UUID folder stays until a later begin prunes it after 24 hours.
   */
  private void cancel() {
    timer.removeCallbacks(expire);
    try { if (stream != null) stream.close(); } catch (Exception ignored) {}
    stream = null;
    if (active != null) active.delete();
    active = null; token = null;
  }

  @Override
  public void load() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
        !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      String script;
      try (InputStream input = getContext().getAssets().open("native-files/bridge.js")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        script = output.toString("UTF-8");
      }
      WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeFiles", Collections.singleton(BuildConfig.HERKUNFT), (view, message, source, main, reply) -> {
        if (!main || !AppAuthRules.origin(source.toString(), BuildConfig.HERKUNFT) || !AppAuthRules.origin(view.getUrl(), BuildConfig.HERKUNFT)) return;
        JSONObject answer = new JSONObject();
        // Nur Fehler nach angenommener Anfrage verwerfen den laufenden Export.
        boolean accepted = false;
        try {
          JSONObject data = new JSONObject(message.getData());
          String requestId = data.getString("id");
          if (!requestId.matches("[0-9]{1,12}")) return;
          answer.put("id", requestId);
          String action = data.getString("action");
          if (action.equals("begin")) {
            // A begin within 60 seconds of a live export fails before accepted is set, so the
            // running export survives; after that the stale one is replaced.
            if (token != null && System.currentTimeMillis() - started < 60000) throw new Exception("busy");
            accepted = true;
            cancel();
            String name = data.getString("name");
            long size = data.getLong("size");
            // Checked after cancel(), so a rejected name or size leaves no export active; size 0
            // is allowed and can finish without chunks.
            if (!ExportRules.validName(name) || size < 0 || size > LIMIT) throw new Exception("file");
            File cache = new File(getContext().getCacheDir(), "exports");
            cache.mkdirs();
            File[] old = cache.listFiles();
            // Deletes folders older than 86,400,000 ms (24 hours) and the files directly in them,
            // which is the depth at which exports place their file.
            if (old != null) for (File item : old) if (item.lastModified() < System.currentTimeMillis() - 86400000L) {
              File[] files = item.listFiles(); if (files != null) for (File file : files) file.delete(); item.delete();
            }
            // A random folder per export keeps the page's file name without clashing with earlier
            // exports.
            File directory = new File(cache, UUID.randomUUID().toString()); directory.mkdirs();
            active = new File(directory, name); stream = new FileOutputStream(active);
            token = UUID.randomUUID().toString(); expected = size; written = 0; started = System.currentTimeMillis();
            // The posted expire calls cancel after 60 seconds unless finish removes it first.
            timer.postDelayed(expire, 60000);
            mime = data.optString("type", "application/octet-stream");
            // Types other than letters, digits and . + - around one slash, e.g. "text/plain;
            // charset=utf-8", fall back to application/octet-stream.
            if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime = "application/octet-stream";
            answer.put("value", token); reply.postMessage(answer.toString()); return;
          }
          // Later actions need the current token within 60 seconds of begin; failing here leaves
          // the export untouched, because accepted is still false.
          if (token == null || !token.equals(data.optString("token")) || System.currentTimeMillis() - started > 60000) throw new Exception("expired");
          accepted = true;
          if (action.equals("cancel")) { cancel(); answer.put("value", true); }
          else if (action.equals("chunk")) {
            String base64 = data.getString("data");
            // 262,144 base64 characters decode to at most 196,608 bytes per chunk.
            if (base64.length() > 256 * 1024) throw new Exception("chunk");
            byte[] chunk = Base64.decode(base64, Base64.NO_WRAP);
            // Overshooting the declared size cancels the export, e.g. expected 100, written 80 and
            // a 30-byte chunk fails.
            if (written + chunk.length > expected) throw new Exception("size");
            stream.write(chunk); written += chunk.length; answer.put("value", true);
          } else if (action.equals("finish")) {
            if (written != expected) throw new Exception("incomplete");
            stream.close(); stream = null;
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", active);
            Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData also carries the URI, so the read grant reaches the app picked in the
            // chooser.
            intent.setClipData(ClipData.newRawUri("Export", uri));
            getActivity().startActivity(Intent.createChooser(intent, "Datei speichern oder teilen"));
            // active is cleared without deleting, so the receiving app can still read the file,
            // and cancel no longer removes it.
            active = null; token = null; timer.removeCallbacks(expire); answer.put("value", true);
          } else throw new Exception("action");
        } catch (Exception error) { if (accepted) cancel(); try { answer.put("error", "Datei konnte nicht exportiert werden. Bitte erneut versuchen."); } catch (Exception ignored) {} }
        // Replies for cancel, chunk and finish and for every error; begin has already replied and
        // returned.
        reply.postMessage(answer.toString());
      });
      WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + new JSONObject().put("origin", BuildConfig.HERKUNFT) + ");", Collections.singleton(BuildConfig.HERKUNFT));
    } catch (Exception error) { cancel(); }
  }

  /**
   * Closing the activity drops an unfinished export and its partial file.
   */
  @Override protected void handleOnDestroy() { cancel(); }
}
