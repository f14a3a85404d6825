/*
 * Main activity. It registers the native plugins before super.onCreate builds the bridge, then
 * attaches NativeAuth and NativeChrome. It also installs a WebViewClient that notifies plugins on
 * every page start, sends sign-in starts to NativeAuth, and limits subframes to embedded schemes.
 * It creates the "nachrichten" notification channel and writes cookies to storage whenever the
 * activity pauses or stops.
 */
package de.lanrito.huelle;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration must happen before super.onCreate, which creates the bridge that uses these
    // plugins.
    registerPlugin(NativeAuthPlugin.class);
    registerPlugin(NativeFilesPlugin.class);
    registerPlugin(NativeChromePlugin.class);
    registerPlugin(HuellePlugin.class);
    registerPlugin(ApkUpdatePlugin.class);
    // Only the "meet" app registers GespraechPlugin.
    if (BuildConfig.APP.equals("meet")) registerPlugin(GespraechPlugin.class);
    super.onCreate(savedInstanceState);
    ((NativeAuthPlugin) bridge.getPlugin("NativeAuth").getInstance()).attach();
    ((NativeChromePlugin) bridge.getPlugin("NativeChrome").getInstance()).attach();
    // Eigener Client: meldet Navigationen an die Plugins, leitet Anmeldestarts
    // an NativeAuth weiter und beschränkt, was eingebettete Rahmen laden.
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        PluginHandle plugin = bridge.getPlugin("NativeFiles");
        // NativeFiles and NativeChrome are told of every navigation before the default handling
        // runs.
        if (plugin != null) ((NativeFilesPlugin) plugin.getInstance()).navigationStarted();
        PluginHandle chrome = bridge.getPlugin("NativeChrome");
        if (chrome != null) ((NativeChromePlugin) chrome.getInstance()).navigationStarted();
        super.onPageStarted(view, url, favicon);
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A plain start URL never loads in the WebView. NativeAuth gets it only for a main-frame
        // request from a page already on HERKUNFT; otherwise it is blocked.
        if (AppAuthRules.plainStart(request.getUrl().toString(), BuildConfig.HERKUNFT, BuildConfig.APP)) {
          if (request.isForMainFrame() && AppAuthRules.origin(view.getUrl(), BuildConfig.HERKUNFT)) {
            PluginHandle plugin = bridge.getPlugin("NativeAuth");
            if (plugin != null) {
              // NativeAuth's result decides whether the load is overridden.
              return ((NativeAuthPlugin) plugin.getInstance()).startPlain(request.getUrl());
            }
          }
          return true;
        }
        // Unterrahmen dürfen nur eingebettete Schemata laden; alles andere
        // wird blockiert, statt die App zu verlassen.
        if (!request.isForMainFrame()) {
          // Example: an iframe to "https:" or "blob:" loads, while "mailto:" or "intent:" is
          // blocked without leaving the app.
          return !AppAuthRules.embeddedScheme(request.getUrl().getScheme());
        }
        return super.shouldOverrideUrlLoading(view, request);
      }
    });
    kanalAnlegen();
  }

  // Cookies sichern, bevor die App pausiert oder gestoppt wird.
  @Override
  public void onPause() {
    // Writes in-memory cookies to storage so the session survives if the process is killed.
    android.webkit.CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onStop() {
    android.webkit.CookieManager.getInstance().flush();
    super.onStop();
  }

  private void kanalAnlegen() {
    android.app.NotificationManager verwalter =
      getSystemService(android.app.NotificationManager.class);
    if (verwalter == null
        || verwalter.getNotificationChannel("nachrichten") != null) return;
    android.app.NotificationChannel kanal = new android.app.NotificationChannel(
      "nachrichten", getString(R.string.kanal_nachrichten),
      android.app.NotificationManager.IMPORTANCE_HIGH);
    kanal.setDescription(getString(R.string.kanal_nachrichten_text));
    kanal.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
    verwalter.createNotificationChannel(kanal);
  }
}
