package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in through the browser, through MainActivity as the app joins NativeAuth. */
@RunWith(RobolectricTestRunner.class)
public class NativeAuthTest {
  private static final String CODE = "c0de-c0de-c0de-c0de-c0de-c0de-c0de-c0de-c0d";
  /**
   * A script that changes nothing, used only to tell whether a later script ran.
   */
  private static final String MARKE = "/* nichts Neues */";
  private App app;

  @Before
  public void start() {
    app = new App();
    app.laden(App.SEITE);
  }

  private static JSONObject begin() throws Exception {
    // begin answers its data under value.
    return App.senden("euNativeAuth", new JSONObject().put("id", "7").put("action", "begin")).getJSONObject("value");
  }

  private static Intent rueckkehr(String query) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("de.lanrito.meet://auth/rueckkehr?" + query));
  }

  /** The payload the redemption script ran with, or null when the marker is still the last script. */
  private JSONObject eingeloest() throws Exception {
    // Takes the object literal between the last "({" and the final two characters, so a script
    // like f({"a":1}); gives {"a":1}.
    String script = shadowOf(app.webView).getLastEvaluatedJavascript();
    if (MARKE.equals(script)) return null;
    return new JSONObject(script.substring(script.lastIndexOf("({") + 1, script.length() - 2));
  }

  @Test
  public void beginAndReturnRedeemOnceWithTheStoredVerifier() throws Exception {
    JSONObject session = begin();
    String state = session.getString("state");
    app.webView.evaluateJavascript(MARKE, null);
    app.controller.newIntent(rueckkehr("code=" + CODE + "&state=" + state));
    JSONObject payload = eingeloest();
    // The verifier redeemed must hash to the challenge begin gave out, tying the return to the
    // stored record.
    assertEquals(session.getString("challenge"), AppAuthRules.challenge(payload.getString("verifier")));
    assertEquals(CODE, payload.getString("code"));
    assertEquals(state, payload.getString("state"));
    assertEquals("/anmeldung/app/einloesen", payload.getString("endpoint"));

    // The record was taken by the first return, so the same return again runs no script.
    app.webView.evaluateJavascript(MARKE, null);
    app.controller.newIntent(rueckkehr("code=" + CODE + "&state=" + state));
    assertEquals(null, eingeloest());
  }

  @Test
  public void coldStartReturnWaitsForThePageOnTheOrigin() throws Exception {
    String state = begin().getString("state");
    // Cold start: a new App is launched with the return intent while the record saved by begin
    // persists. Redemption waits for a page on the origin, so the localhost page runs nothing and
    // App.SEITE does.
    app = new App(rueckkehr("code=" + CODE + "&state=" + state));
    app.webView.evaluateJavascript(MARKE, null);
    app.laden("https://localhost/");
    assertEquals(null, eingeloest());
    app.laden(App.SEITE);
    assertEquals(state, eingeloest().getString("state"));
  }

  @Test
  public void badReturnsShowTheToastAndRunNoScript() throws Exception {
    String state = begin().getString("state");
    // A random wrong state, a short code and a doubled state; each must show one toast and run no
    // script.
    String[] returns = {
      "code=" + CODE + "&state=" + AppAuthRules.random(24),
      "code=kurz&state=" + state,
      "code=" + CODE + "&state=" + state + "&state=" + state,
    };
    for (String query : returns) {
      int toasts = ShadowToast.shownToastCount();
      app.webView.evaluateJavascript(MARKE, null);
      app.controller.newIntent(rueckkehr(query));
      assertEquals(query, null, eingeloest());
      assertEquals(query, toasts + 1, ShadowToast.shownToastCount());
    }
    // A wrong state leaves the record for the right one.
    app.controller.newIntent(rueckkehr("code=" + CODE + "&state=" + state));
    assertEquals(state, eingeloest().getString("state"));

    // A record dated 21 minutes back is past the 20 minute window, so its return is refused with
    // the toast text below.
    new AppAuthStore(app.activity).save(new JSONObject().put("verifier", AppAuthRules.random(32))
      .put("state", state).put("origin", BuildConfig.HERKUNFT).put("at", System.currentTimeMillis() - 21 * 60 * 1000));
    app.webView.evaluateJavascript(MARKE, null);
    app.controller.newIntent(rueckkehr("code=" + CODE + "&state=" + state));
    assertEquals(null, eingeloest());
    assertEquals("Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void suiteIsNotOfferedToMeetAndFlushAnswers() throws Exception {
    // Meet is not offered the suite action: it answers an error and starts no activity, while
    // flush answers true.
    JSONObject suite = App.senden("euNativeAuth", new JSONObject().put("id", "8").put("action", "suite"));
    assertEquals("Anmeldung nicht verfügbar", suite.getString("error"));
    assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
    assertTrue(App.senden("euNativeAuth", new JSONObject().put("id", "9").put("action", "flush")).getBoolean("value"));
  }

  @Test
  public void plainStartLinkOpensTheBrowser() {
    // A plain start link in the main frame is overridden, sent to the browser as a VIEW intent and
    // not loaded in the WebView.
    String link = BuildConfig.HERKUNFT + "/anmeldung/suite/start?weiter=/app/meet/raum";
    assertTrue(app.navigieren(link, true));
    Intent browser = shadowOf(app.activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(link, browser.getDataString());
    assertFalse(link.equals(shadowOf(app.webView).getLastLoadedUrl()));
  }
}
