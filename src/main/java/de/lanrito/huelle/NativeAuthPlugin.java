/*
 * Connects a web sign-in page to a native login flow. load injects bridge.js into
 * BuildConfig.HERKUNFT pages and answers begin, suite and flush requests on "euNativeAuth". begin
 * creates a verifier/state session kept in AppAuthStore, and suite also opens the start URL in
 * another activity. The return link uses the custom scheme and host "auth" and waits in incoming
 * until a HERKUNFT page has loaded. deliver then takes the stored session by state and runs
 * redeem.js with the code and verifier.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
  /**
   * Holds the pending session written by begin, taken in deliver, or cleared when opening the
   * start URL fails.
   */
  private AppAuthStore store;
  /**
   * False when either WebView feature is missing or load threw; deliver then returns without
   * effect and startPlain only shows the toast.
   */
  private boolean supported;
  private String bridgeScript;
  private String redemptionScript;
  /**
   * Callback URI waiting for delivery, set from the launch intent in load or from
   * handleOnNewIntent, and cleared by deliver before it is processed.
   */
  private Uri incoming;
  /**
   * True only between onPageLoaded on a page passing AppAuthRules.origin and the next
   * onPageStarted.
   */
  private boolean documentReady;

  private String scheme() {
    return getContext().getString(R.string.custom_url_scheme) +
      (BuildConfig.HERKUNFT.startsWith("http://") ? "-test" : "");
  }

  private void problem() {
    Toast.makeText(getContext(), "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", Toast.LENGTH_LONG).show();
  }

  /**
   * Reads a file under assets/native-auth fully into a UTF-8 string in 4 KB reads;
   * try-with-resources closes the stream, and any read error reaches the catch in load.
   */
  private String asset(String name) throws Exception {
    try (InputStream input = getContext().getAssets().open("native-auth/" + name)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      return output.toString("UTF-8");
    }
  }

  @Override
  public void load() {
    store = new AppAuthStore(getContext());
    // Both the message listener and the document-start script are needed, so no bridge is
    // installed without either.
    supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
      WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    if (!supported) return;
    try {
      bridgeScript = asset("bridge.js");
      redemptionScript = asset("redeem.js");
      JSONObject config = new JSONObject()
        .put("origin", BuildConfig.HERKUNFT)
        .put("client", "app:" + BuildConfig.APP).put("scheme", scheme())
        .put("suite", AppAuthRules.suite(BuildConfig.APP));
      // The origin set limits the listener to HERKUNFT; the handler also drops, without a reply,
      // messages from subframes or when the sender or the WebView's current URL fails
      // AppAuthRules.origin.
      WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeAuth", Collections.singleton(BuildConfig.HERKUNFT), (view, message, source, main, reply) -> {
        if (!main || !AppAuthRules.origin(source.toString(), BuildConfig.HERKUNFT) || !AppAuthRules.origin(view.getUrl(), BuildConfig.HERKUNFT)) return;
        JSONObject answer = new JSONObject();
        try {
          JSONObject data = new JSONObject(message.getData());
          String requestId = data.getString("id");
          // Ids must be 1 to 12 digits, e.g. "42"; "abc" or a 13-digit id gets no answer at all.
          if (!requestId.matches("[0-9]{1,12}")) return;
          answer.put("id", requestId);
          String action = data.getString("action");
          // flush writes cookies to storage and answers value true without creating a session.
          if (action.equals("flush")) {
            CookieManager.getInstance().flush();
            reply.postMessage(answer.put("value", true).toString());
            return;
          }
          // "suite" is accepted only while AppAuthRules.suite(BuildConfig.APP) is true. Any other action
          // ends in the error answer.
          if (!action.equals("begin") && !(action.equals("suite") && AppAuthRules.suite(BuildConfig.APP))) throw new Exception("action");
          // Creates and saves a fresh session for both begin and suite.
          JSONObject session = begin();
          if (action.equals("suite")) {
            openSuite(session, data.optString("weiter", null));
            answer.put("value", true);
          } else {
            // For begin the page gets only state and the challenge; the verifier stays native
            // until deliver passes it to redeem.js.
            answer.put("value", new JSONObject()
              .put("state", session.getString("state"))
              .put("challenge", AppAuthRules.challenge(session.getString("verifier"))));
          }
        } catch (Exception error) {
          // Any failure, including a missing id or action field, yields this fixed text; the id
          // appears in the answer only if it was parsed before the failure.
          try { answer.put("error", "Anmeldung nicht verfügbar"); } catch (Exception ignored) {}
        }
        reply.postMessage(answer.toString());
      });
      WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), bridgeScript + "(" + config + ");", Collections.singleton(BuildConfig.HERKUNFT));
      // On a cold start from the callback link the URI is only stored, because no page has loaded
      // yet and documentReady is false.
      Uri intentData = getActivity().getIntent().getData();
      if (intentData != null && scheme().equals(intentData.getScheme()) && "auth".equals(intentData.getHost())) incoming = intentData;
    } catch (Exception error) {
      // A failed setup turns off the whole flow and shows the toast once.
      supported = false;
      problem();
    }
  }

  /**
   * Must be called for documentReady to ever become true; onPageStarted resets readiness so no
   * callback runs into a loading page, and onPageLoaded retries a waiting callback.
   */
  void attach() {
    bridge.addWebViewListener(new WebViewListener() {
      @Override public void onPageStarted(WebView view) { documentReady = false; }
      @Override public void onPageLoaded(WebView view) { documentReady = AppAuthRules.origin(view.getUrl(), BuildConfig.HERKUNFT); deliver(); }
    });
  }

  /**
   * The session holds verifier, state, HERKUNFT and a timestamp; deliver later compares state and
   * origin against the callback.
   */
  private JSONObject begin() throws Exception {
    JSONObject session = new JSONObject()
      .put("verifier", AppAuthRules.random(32)).put("state", AppAuthRules.random(24))
      .put("origin", BuildConfig.HERKUNFT).put("at", System.currentTimeMillis());
    store.save(session);
    return session;
  }

  private void openSuite(JSONObject session, String returnPath) throws Exception {
    // Only the challenge and state go into the start URL; the verifier stays in the stored
    // session.
    String url = AppAuthRules.start(BuildConfig.HERKUNFT, BuildConfig.APP, scheme(), AppAuthRules.challenge(session.getString("verifier")), session.getString("state"), returnPath);
    try {
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception error) {
      // If no activity opens the URL, the saved session is cleared before rethrowing, so no stale
      // state waits for a callback.
      store.clear();
      throw error;
    }
  }

  /**
   * Returns true whenever the URL is a plain start for BuildConfig.APP, even if opening fails, so the
   * caller treats it as handled.
   */
  boolean startPlain(Uri source) {
    if (!AppAuthRules.plainStart(source.toString(), BuildConfig.HERKUNFT, BuildConfig.APP)) return false;
    if (!supported) { problem(); return true; }
    try {
      // The "weiter" query parameter becomes the return path, like the suite action's weiter
      // field.
      openSuite(begin(), source.getQueryParameter("weiter"));
    } catch (Exception error) {
      problem();
    }
    return true;
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    Uri data = intent.getData();
    // Same scheme and host test as in load; other intents are ignored here.
    if (data != null && scheme().equals(data.getScheme()) && "auth".equals(data.getHost())) {
      incoming = data;
      deliver();
    }
  }

  private void deliver() {
    // Delivery waits until setup succeeded and a HERKUNFT page has finished loading; until then
    // the callback stays in incoming.
    if (incoming == null || !supported || !documentReady) return;
    if (!AppAuthRules.origin(bridge.getWebView().getUrl(), BuildConfig.HERKUNFT)) return;
    Uri callback = incoming;
    // Cleared before parsing, so a failing callback is reported once and not retried on the next
    // page load.
    incoming = null;
    try {
      Map<String, String> result = AppAuthRules.parseReturn(callback.toString(), scheme());
      if (result == null) throw new Exception("return");
      JSONObject session = store.take(result.get("state"), BuildConfig.HERKUNFT);
      // State and origin are compared again, so a session that does not match the callback ends in
      // problem().
      if (session == null || !result.get("state").equals(session.getString("state")) ||
          !BuildConfig.HERKUNFT.equals(session.getString("origin"))) throw new Exception("return");
      JSONObject payload = new JSONObject()
        .put("origin", BuildConfig.HERKUNFT).put("client", "app:" + BuildConfig.APP)
        .put("code", result.get("code")).put("state", result.get("state"))
        .put("verifier", session.getString("verifier"))
        .put("endpoint", AppAuthRules.base(BuildConfig.APP) + "/app/einloesen")
        .put("start", BuildConfig.START);
      // redeem.js gets code, state, verifier and the endpoint base + "/app/einloesen"; no result
      // callback is used.
      bridge.getWebView().evaluateJavascript(redemptionScript + "(" + payload + ");", null);
    } catch (Exception error) {
      problem();
    }
  }
}
