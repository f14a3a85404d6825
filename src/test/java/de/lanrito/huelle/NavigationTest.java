/*
 * Checks, under Robolectric, how the app decides each navigation once its start page is loaded:
 * which links stay in the WebView, which leave as ACTION_VIEW intents, which subframe loads are
 * refused, and what the Huelle plugin's faehigkeiten call reports. Each test reads started
 * activities one at a time through gestartet.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Navigation policy and capabilities, through MainActivity's bridge as the app joins Huelle. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  /**
   * Rebuilt by start before each test, so every case begins from the same loaded page.
   */
  private App app;

  @Before
  public void start() {
    app = new App();
    app.laden(App.SEITE);
  }

  /**
   * Takes the oldest activity Intent started on the application and not yet read, or null when
   * none is left, so each call checks exactly one navigation.
   */
  private Intent gestartet() { return shadowOf(app.activity.getApplication()).getNextStartedActivity(); }

  @Test
  public void ownPagesStayAndOtherLinksOpenElsewhere() {
    // A false answer means the WebView keeps the load; the second argument is true here and false
    // in the subframe test.
    assertFalse(app.navigieren(BuildConfig.HERKUNFT + "/app/meet/raum/1", true));
    assertFalse(app.navigieren(BuildConfig.HERKUNFT + "/anmelden", true));
    assertNull(gestartet());

    // The path /app/meeting leaves although /app/meet/raum/1 stays, so only paths under /app/meet/
    // count as own; each of these starts one VIEW intent carrying the exact link.
    for (String link : new String[] {BuildConfig.HERKUNFT + "/app/meeting", "https://fremd.example/x", "tel:+4930123"}) {
      assertTrue(link, app.navigieren(link, true));
      Intent ansicht = gestartet();
      assertEquals(Intent.ACTION_VIEW, ansicht.getAction());
      assertEquals(link, ansicht.getDataString());
    }
    assertTrue(app.navigieren("intent://scan#Intent;scheme=zxing;end", true));
    assertNull(gestartet());
  }

  @Test
  public void subframesLoadOnlyEmbeddedSchemes() {
    // In a subframe mailto is refused (true) while blob loads (false), and neither starts an
    // activity.
    assertTrue(app.navigieren("mailto:a@konferenz.example", false));
    assertFalse(app.navigieren("blob:https://konferenz.example/1", false));
    assertNull(gestartet());
  }

  @Test
  public void faehigkeitenTellTheAppVersionAndPush() throws Exception {
    // The plugin's reply carries its values under the data key.
    JSONObject daten = app.aufrufen("Huelle", "faehigkeiten", new JSONObject()).getJSONObject("data");
    assertEquals("meet", daten.getString("app"));
    assertEquals("1.0.1", daten.getString("version"));
    assertFalse(daten.getBoolean("push"));
  }
}
