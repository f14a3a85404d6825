package de.lanrito.huelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lanrito.huelle.stubs.AndroidKeyStoreProvider;
import de.lanrito.huelle.stubs.ShadowWebViewCompat;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app started in Robolectric, with the page's ways into it. */
final class App {
  static final String SEITE = BuildConfig.HERKUNFT + BuildConfig.START;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;

  App() { this(null); }

  /** Starts the app as the launcher would, or with intent where one is given. */
  App(Intent intent) {
    AndroidKeyStoreProvider.einsetzen();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  WebViewClient client() { return shadowOf(webView).getWebViewClient(); }

  /** Loads url in the WebView as a navigation would, with the client's start and finish calls. */
  void laden(String url) {
    webView.loadUrl(url);
    client().onPageStarted(webView, url, null);
    client().onPageFinished(webView, url);
  }

  /** Asks the WebViewClient whether it overrides a navigation to url. */
  boolean navigieren(String url, boolean mainFrame) {
    return client().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  /** Posts a message to a web message object as the page would; answers its first reply or null. */
  static JSONObject senden(String objekt, JSONObject nachricht) throws Exception {
    String antwort = ShadowWebViewCompat.senden(objekt, nachricht.toString()).poll();
    return antwort == null ? null : new JSONObject(antwort);
  }

  /** Calls a plugin method over Capacitor's bridge as the page would; answers the replies. */
  static BlockingQueue<String> aufrufen(String plugin, String methode, JSONObject optionen) throws Exception {
    return ShadowWebViewCompat.senden("androidBridge", new JSONObject().put("type", "message")
      .put("callbackId", methode).put("pluginId", plugin).put("methodName", methode)
      .put("options", optionen).toString());
  }

  /** The next reply from a queue, with the main thread's posted work run. */
  static JSONObject antwort(BlockingQueue<String> antworten) throws Exception {
    String antwort = antworten.poll(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return new JSONObject(antwort);
  }
}
