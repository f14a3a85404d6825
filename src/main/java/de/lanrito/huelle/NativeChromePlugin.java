/*
 * Lets BuildConfig.HERKUNFT pages set system bar colors and receive keyboard and back events. load
 * injects bridge.js and applies "euNativeChrome" messages carrying a #rrggbb color and a light
 * flag to the status and navigation bars. attach adds a layout listener that fires an
 * eu-native-keyboard event when IME visibility or WebView size changes, and a back handler that
 * first asks the page. navigationStarted resets the cached state, so the next page is told the
 * keyboard state again.
 */
package de.lanrito.huelle;

import android.graphics.Color;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {
  private ViewTreeObserver.OnGlobalLayoutListener keyboardLayout;
  /**
   * Last reported IME state and size; null means nothing has been reported yet, so the next
   * qualifying layout pass dispatches.
   */
  private Boolean lastIme = null;
  private int lastWidth = -1, lastHeight = -1;

  @Override
  public void load() {
    // Without both features neither the message handler nor the script is set up.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
        !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      String script;
      try (InputStream input = getContext().getAssets().open("native-chrome/bridge.js")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        script = output.toString("UTF-8");
      }
      WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeChrome", Collections.singleton(BuildConfig.HERKUNFT), (view, message, source, main, reply) -> {
        if (!main || !AppAuthRules.origin(source.toString(), BuildConfig.HERKUNFT) ||
            !AppAuthRules.origin(view.getUrl(), BuildConfig.HERKUNFT)) return;
        try {
          JSONObject data = new JSONObject(message.getData());
          String color = data.getString("color");
          // Only exact #rrggbb, e.g. "#1a2b3c"; short forms and color names are dropped, so
          // parseColor only gets values it accepts.
          if (!color.matches("#[0-9a-fA-F]{6}")) return;
          // light true asks for dark icons on both the status and navigation bars.
          boolean light = data.getBoolean("light");
          android.view.Window window = getActivity().getWindow();
          window.setStatusBarColor(Color.parseColor(color));
          window.setNavigationBarColor(Color.parseColor(color));
          WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, view);
          controller.setAppearanceLightStatusBars(light);
          controller.setAppearanceLightNavigationBars(light);
        } catch (Exception ignored) {}
      });
      WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" +
        new JSONObject().put("origin", BuildConfig.HERKUNFT).put("directUpdates", true) + ");",
        Collections.singleton(BuildConfig.HERKUNFT));
    } catch (Exception ignored) {}
  }

  /**
   * Clears the cache so the next layout pass dispatches even if nothing changed.
   */
  public void navigationStarted() { lastIme = null; }

  @Override
  protected void handleOnDestroy() {
    // Removes the listener added in attach; if attach never ran, keyboardLayout is null and
    // nothing happens.
    if (keyboardLayout != null) bridge.getWebView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayout);
  }

  public void attach() {
    WebView view = bridge.getWebView();
    keyboardLayout = () -> {
      if (!AppAuthRules.origin(view.getUrl(), BuildConfig.HERKUNFT)) return;
      WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
      if (insets == null) return;
      boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
      int width = view.getWidth(), height = view.getHeight();
      // Repeated layouts with the same IME state and size send one event, e.g. keyboard open at
      // 1080x1500 reported once.
      if (lastIme != null && lastIme == open && lastWidth == width && lastHeight == height) return;
      lastIme = open; lastWidth = width; lastHeight = height;
      view.evaluateJavascript("window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:" + open + "}}))", null);
    };
    view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayout);
    // Registered with the activity as lifecycle owner, so the callback is removed when the
    // activity is destroyed.
    getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView web = bridge.getWebView();
        // Off-origin pages get no script call; the task goes to the background instead.
        if (!AppAuthRules.origin(web.getUrl(), BuildConfig.HERKUNFT)) { getActivity().moveTaskToBack(true); return; }
        // The result arrives JSON-encoded, so only a handler returning exactly true gives "true";
        // otherwise, including a missing handler, WebView history or backgrounding is used.
        web.evaluateJavascript("window.lanriToChrome?.back()===true", result -> {
          if (!"true".equals(result)) { if (web.canGoBack()) web.goBack(); else getActivity().moveTaskToBack(true); }
        });
      }
    });
  }
}
