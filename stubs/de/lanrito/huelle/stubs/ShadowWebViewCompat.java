/*
 * Stand-in for the WebView's web-message channel and document-start scripts (androidx.webkit's
 * WebViewCompat), which Robolectric's WebView lacks. It keeps each listener under its JavaScript
 * object name, so that senden can post a message as a main-frame page on the WebView's current
 * origin would and collect the replies. Start scripts are taken and never run.
 */
package de.lanrito.huelle.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
  private static final Map<String, WebView> views = new HashMap<>();

  @Implementation
  public static void addWebMessageListener(WebView view, String name, Set<String> origins,
      WebViewCompat.WebMessageListener listener) {
    listeners.put(name, listener);
    views.put(name, view);
  }

  @Implementation
  public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
    return () -> {};
  }

  /** Posts data to the listener named name; its replies arrive in replies. */
  public static void senden(String name, String data, BlockingQueue<String> replies) {
    WebView view = views.get(name);
    Uri page = Uri.parse(view.getUrl());
    listeners.get(name).onPostMessage(view, new WebMessageCompat(data),
      Uri.parse(page.getScheme() + "://" + page.getAuthority()), true, new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) { replies.add(message); }
        @Override public void postMessage(byte[] message) { replies.add(new String(message)); }
      });
  }
}
