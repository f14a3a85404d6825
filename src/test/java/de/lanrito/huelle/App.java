package de.lanrito.huelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import de.lanrito.huelle.stubs.AndroidKeyStoreProvider;
import de.lanrito.huelle.stubs.ShadowWebViewCompat;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
    // FileProvider keeps each authority's folders for the process, where Robolectric gives every
    // test new ones.
    try {
      Field folders = FileProvider.class.getDeclaredField("sCache");
      folders.setAccessible(true);
      ((Map<?, ?>) folders.get(null)).clear();
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // Capacitor keeps a message's reply proxy only after handing the message on, so a quick first
    // reply would miss it; a first message that wants no reply sets it.
    ShadowWebViewCompat.senden("androidBridge", "{\"type\":\"js.error\"}", antworten);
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
    BlockingQueue<String> antworten = new LinkedBlockingQueue<>();
    ShadowWebViewCompat.senden(objekt, nachricht.toString(), antworten);
    return antworten.isEmpty() ? null : new JSONObject(antworten.poll());
  }

  /** Replies from Capacitor's bridge: each goes to the page's latest message, so all share one queue. */
  private final BlockingQueue<String> antworten = new LinkedBlockingQueue<>();

  /** Posts a call of a plugin method to Capacitor's bridge as the page would. */
  private void posten(String plugin, String methode, JSONObject optionen) throws Exception {
    ShadowWebViewCompat.senden("androidBridge", new JSONObject().put("type", "message")
      .put("callbackId", methode).put("pluginId", plugin).put("methodName", methode)
      .put("options", optionen).toString(), antworten);
  }

  /** Has the page listen to a plugin's event, whose calls then arrive as replies to addListener. */
  void anmelden(String plugin, String ereignis) throws Exception {
    posten(plugin, "addListener", new JSONObject().put("eventName", ereignis));
  }

  /** Calls a plugin method over Capacitor's bridge as the page would, and answers its reply. */
  JSONObject aufrufen(String plugin, String methode, JSONObject optionen) throws Exception {
    posten(plugin, methode, optionen);
    return antwort(methode);
  }

  /** The next reply to a call of methode, with the main thread's posted work run. */
  JSONObject antwort(String methode) throws Exception {
    JSONObject antwort;
    do antwort = new JSONObject(antworten.poll(20, TimeUnit.SECONDS));
    while (!methode.equals(antwort.getString("methodName")));
    shadowOf(Looper.getMainLooper()).idle();
    return antwort;
  }
}
