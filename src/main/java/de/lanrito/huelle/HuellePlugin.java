/*
 * Capacitor plugin "Huelle" that decides, for each navigation, whether the WebView loads a URL
 * itself or hands it to another app, and tells the page the app name, version and push flag. From
 * shouldOverrideLoad, null means the WebView loads the URL and true means it never does.
 */
package de.lanrito.huelle;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hält die WebView auf dem eigenen Server und öffnet alles andere außerhalb
 * der App.
 */
@CapacitorPlugin(name = "Huelle")
public class HuellePlugin extends Plugin {

  // data-, blob- und about-Adressen sowie erlaubte Pfade der eigenen Herkunft
  // und localhost bleiben in der WebView. http, https, mailto und tel gehen an
  // eine andere App; alles übrige wird verworfen.
  @Override
  public Boolean shouldOverrideLoad(Uri nachURI) {
    String schema = nachURI.getScheme() == null ? "" : nachURI.getScheme().toLowerCase();
    if (schema.equals("data") || schema.equals("blob") || schema.equals("about")) {
      return null;
    }
    // This origin has no port, so getPort() is -1 here. A URL with an explicit ":443" therefore
    // does not match and is sent outside.
    Uri herkunft = Uri.parse(BuildConfig.HERKUNFT);
    if (schema.equals(herkunft.getScheme())
        && herkunft.getHost() != null
        && herkunft.getHost().equalsIgnoreCase(nachURI.getHost())
        && nachURI.getPort() == herkunft.getPort()
        && imFenster(nachURI.getPath() == null ? "/" : nachURI.getPath())) {
      return null;
    }
    // https on localhost stays in the WebView for any path.
    if (schema.equals("https") && "localhost".equals(nachURI.getHost())) return null;

    if (schema.equals("http") || schema.equals("https")
        || schema.equals("mailto") || schema.equals("tel")) {
      try {
        Intent ansicht = new Intent(Intent.ACTION_VIEW, nachURI);
        ansicht.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK lets the view start from a non-activity context. A missing handler is ignored,
        // and the load stays blocked.
        getContext().startActivity(ansicht);
      } catch (ActivityNotFoundException ohneHelfende) {}
    }
    // Fremde Ziele werden nie in der WebView geladen.
    return true;
  }

  // Ob der Pfad gleich dem Präfix ist oder darunter liegt.
  static boolean unter(String weg, String obere) {
    // Trailing slashes are dropped: "/app/meet/" becomes "/app/meet", so "/app/meet" and
    // "/app/meet/x" pass but "/app/meeting" does not.
    String begrenzt = obere.replaceAll("/+$", "");
    return weg.equals(begrenzt) || weg.startsWith(begrenzt + "/");
  }

  static boolean imFenster(String weg) {
    // An empty DRAUSSEN splits into one empty entry, which is skipped, so no path is excluded.
    for (String verbannt : BuildConfig.DRAUSSEN.split("\\|")) {
      if (!verbannt.isEmpty() && unter(weg, verbannt)) return false;
    }
    return unter(weg, BuildConfig.START)
      || unter(weg, "/anmelden");
  }

  @PluginMethod
  public void faehigkeiten(PluginCall call) {
    JSObject ergebnis = new JSObject();
    ergebnis.put("app", BuildConfig.APP);
    ergebnis.put("version", BuildConfig.VERSION_NAME);
    ergebnis.put("push", BuildConfig.PUSH);
    call.resolve(ergebnis);
  }
}
