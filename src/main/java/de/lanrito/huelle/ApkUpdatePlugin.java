/*
 * Capacitor plugin "ApkUpdate" for updates outside an app store, only while
 * BuildConfig.DIRECT_UPDATES is set. check reads output-metadata.json from the feed and tells the
 * page whether its versionCode is above this build's. install downloads the feed's APK into the
 * cache and hands it to the system installer through the FileProvider. The feed is
 * plugins.ApkUpdate.feed from capacitor.config.json, else BuildConfig.FEED. Capacitor runs plugin
 * methods off the main thread, so the network work happens right in them.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
  private URL feed() throws Exception {
    String feed = getConfig().getString("feed", BuildConfig.FEED);
    return new URL(feed.endsWith("/") ? feed : feed + "/");
  }

  private static void copy(InputStream input, OutputStream output) throws Exception {
    byte[] buffer = new byte[8192];
    int count;
    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
  }

  /**
   * The first element of the feed's output-metadata.json, as Android's build writes it beside the
   * APK. A feed that can't be read or parsed throws.
   */
  private JSONObject latest() throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    try (InputStream input = new URL(feed(), "output-metadata.json").openStream()) { copy(input, text); }
    return new JSONObject(text.toString("UTF-8")).getJSONArray("elements").getJSONObject(0);
  }

  @PluginMethod
  public void check(PluginCall call) {
    JSObject result = new JSObject();
    if (!BuildConfig.DIRECT_UPDATES) {
      call.resolve(result.put("available", false));
      return;
    }
    try {
      JSONObject latest = latest();
      result.put("available", latest.getInt("versionCode") > BuildConfig.VERSION_CODE);
      result.put("version", latest.getString("versionName"));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Aktualisierung konnte nicht geprüft werden.", error);
    }
  }

  @PluginMethod
  public void install(PluginCall call) {
    if (!BuildConfig.DIRECT_UPDATES) {
      call.reject("Aktualisierungen kommen aus dem App-Store.");
      return;
    }
    File folder = new File(getContext().getCacheDir(), "updates");
    File apk = new File(folder, "update.apk");
    try {
      URL source = new URL(feed(), latest().getString("outputFile"));
      folder.mkdirs();
      try (InputStream input = source.openStream(); OutputStream output = new FileOutputStream(apk)) { copy(input, output); }
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      call.resolve();
    } catch (Exception error) {
      // A failed download leaves no partial file behind.
      apk.delete();
      call.reject("Aktualisierung konnte nicht geladen werden.", error);
    }
  }
}
