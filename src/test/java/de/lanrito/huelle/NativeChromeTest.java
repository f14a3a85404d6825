/*
 * Tests bar colours, keyboard events and back handling via MainActivity and the euNativeChrome web
 * message object. Colour messages set both bars and their light appearance; back first asks the
 * page through evaluated JavaScript and acts on its answer; the keyboard state goes to the page as
 * a CustomEvent only when it changes or a new page loads. Each test starts with App.SEITE loaded,
 * and MARKE again tells whether a script ran.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bar colours, keyboard events and back, through MainActivity as the app joins NativeChrome. */
@RunWith(RobolectricTestRunner.class)
public class NativeChromeTest {
  private static final String MARKE = "/* nichts Neues */";
  private App app;

  @Before
  public void start() {
    app = new App();
    app.laden(App.SEITE);
  }

  @Test
  public void colourMessageSetsBothBarsAndMalformedOnesChangeNothing() throws Exception {
    Window window = app.activity.getWindow();
    // "#1a2b3c" becomes the opaque colour 0xff1a2b3c on both bars, and light true sets light
    // appearance on both.
    App.senden("euNativeChrome", new JSONObject().put("color", "#1a2b3c").put("light", true));
    assertEquals(0xff1a2b3c, window.getStatusBarColor());
    assertEquals(0xff1a2b3c, window.getNavigationBarColor());
    assertTrue(WindowCompat.getInsetsController(window, app.webView).isAppearanceLightStatusBars());
    assertTrue(WindowCompat.getInsetsController(window, app.webView).isAppearanceLightNavigationBars());

    // A five-digit colour is rejected and leaves colour and light appearance unchanged, although
    // light was false.
    App.senden("euNativeChrome", new JSONObject().put("color", "#12345").put("light", false));
    assertEquals(0xff1a2b3c, window.getStatusBarColor());
    assertTrue(WindowCompat.getInsetsController(window, app.webView).isAppearanceLightStatusBars());
  }

  @Test
  public void backAsksThePageThenGoesBackOrMovesTheTaskToBack() {
    // The back press evaluates the page's back hook; "true" means the page handled it, "false"
    // with history goes back once, and "null" without history moves the task to back.
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("window.lanriToChrome?.back()===true", shadowOf(app.webView).getLastEvaluatedJavascript());
    shadowOf(app.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(app.webView).setCanGoBack(true);
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(app.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
    assertFalse(shadowOf(app.activity).isTaskMovedToBack());

    shadowOf(app.webView).setCanGoBack(false);
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(app.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(app.activity).isTaskMovedToBack());
  }

  @Test
  public void backOffTheOriginMovesTheTaskToBack() {
    // Off the origin the page is not asked at all: MARKE stays the last script and the task moves
    // to back.
    app.laden("https://localhost/");
    app.webView.evaluateJavascript(MARKE, null);
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    assertEquals(MARKE, shadowOf(app.webView).getLastEvaluatedJavascript());
  }

  @Test
  public void keyboardEventGoesOutOnceForEachNewState() {
    // The first layout pass sends open:false; a pass with an unchanged state sends nothing until a
    // new page loads.
    String ereignis = "window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:false}}))";
    app.webView.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(ereignis, shadowOf(app.webView).getLastEvaluatedJavascript());

    app.webView.evaluateJavascript(MARKE, null);
    app.webView.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(MARKE, shadowOf(app.webView).getLastEvaluatedJavascript());

    // A new page has not heard the state yet.
    app.laden(App.SEITE);
    app.webView.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(ereignis, shadowOf(app.webView).getLastEvaluatedJavascript());
  }
}
