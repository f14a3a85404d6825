package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sign-in rules that the NativeAuth job rests on, where the job test would not see a fault. */
public class AppAuthRulesTest {
  /**
   * Code and state that parseReturn accepts together, so each rejected return below differs from
   * the accepted one in a single part.
   */
  private static final String CODE = "c0de-c0de-c0de-c0de-c0de-c0de-c0de-c0de-c0d";
  private static final String STATE = "state-state-state";

  @Test
  public void originComparesSchemeHostAndPortOnly() {
    // Host case and the explicit default port 443 still match; user info, another scheme, another
    // port, a longer host and null do not.
    assertTrue(AppAuthRules.origin("https://KONFERENZ.example:443/app", BuildConfig.HERKUNFT));
    assertFalse(AppAuthRules.origin("https://nutzer@konferenz.example/", BuildConfig.HERKUNFT));
    assertFalse(AppAuthRules.origin("http://konferenz.example/", BuildConfig.HERKUNFT));
    assertFalse(AppAuthRules.origin("https://konferenz.example:8443/", BuildConfig.HERKUNFT));
    assertFalse(AppAuthRules.origin("https://konferenz.example.net/", BuildConfig.HERKUNFT));
    assertFalse(AppAuthRules.origin(null, BuildConfig.HERKUNFT));
  }

  @Test
  public void returnMustHoldExactlyCodeAndState() {
    String scheme = "de.lanrito.meet";
    assertNotNull(AppAuthRules.parseReturn(scheme + "://auth/rueckkehr?code=" + CODE + "&state=" + STATE, scheme));
    // Each bad return changes one thing: scheme, host, path, an added fragment, a trailing
    // ampersand, an extra parameter, a too short state, or no state at all.
    for (String bad : new String[] {
      "other://auth/rueckkehr?code=" + CODE + "&state=" + STATE,
      scheme + "://fremd/rueckkehr?code=" + CODE + "&state=" + STATE,
      scheme + "://auth/anders?code=" + CODE + "&state=" + STATE,
      scheme + "://auth/rueckkehr?code=" + CODE + "&state=" + STATE + "#x",
      scheme + "://auth/rueckkehr?code=" + CODE + "&state=" + STATE + "&",
      scheme + "://auth/rueckkehr?code=" + CODE + "&state=" + STATE + "&mehr=1",
      scheme + "://auth/rueckkehr?code=" + CODE + "&state=kurz",
      scheme + "://auth/rueckkehr?code=" + CODE,
    }) assertNull(bad, AppAuthRules.parseReturn(bad, scheme));
  }

  @Test
  public void plainStartsBelongToSuiteKindsOnTheOrigin() {
    String origin = BuildConfig.HERKUNFT;
    // Which paths count as plain starts depends on the kind: mail takes /anmeldung/suite/start and
    // /anmelden/suite, pdf takes /api/anmeldung/suite/start, and meet takes none shown here; a
    // state parameter or a foreign host rules a link out.
    assertTrue(AppAuthRules.plainStart(origin + "/anmeldung/suite/start?weiter=/x", origin, "mail"));
    assertTrue(AppAuthRules.plainStart(origin + "/anmelden/suite", origin, "mail"));
    assertFalse(AppAuthRules.plainStart(origin + "/anmeldung/suite/start?a=1&state=z", origin, "mail"));
    assertFalse(AppAuthRules.plainStart("https://fremd.example/anmeldung/suite/start", origin, "mail"));
    assertTrue(AppAuthRules.plainStart(origin + "/api/anmeldung/suite/start", origin, "pdf"));
    assertFalse(AppAuthRules.plainStart(origin + "/anmelden/suite", origin, "pdf"));
    assertFalse(AppAuthRules.plainStart(origin + "/anmeldung/suite/start", origin, "meet"));
  }

  @Test
  public void startUrlCarriesOnlyASafeLocalNext() {
    String base = "https://konferenz.example/anmeldung/suite/start?client=app%3Amail&rueckweg=s&challenge=c&state=z";
    // The next path is appended form encoded, so "/app/x y" becomes "%2Fapp%2Fx+y", just as client
    // "app:mail" appears as app%3Amail.
    assertEquals(base + "&weiter=%2Fapp%2Fx+y", AppAuthRules.start(BuildConfig.HERKUNFT, "mail", "s", "c", "z", "/app/x y"));
    // A protocol-relative path, a relative one, a backslash, CR LF or null each drop the weiter
    // parameter entirely rather than fail.
    for (String next : new String[] {"//fremd.example", "app", "/a\\b", "/a\r\nb", null}) {
      assertEquals(base, AppAuthRules.start(BuildConfig.HERKUNFT, "mail", "s", "c", "z", next));
    }
  }

  @Test
  public void recordIsFreshForUnderTwentyMinutes() {
    long minute = 60_000L;
    // fresh(at, now): 20 minutes minus one millisecond is fresh, exactly 20 minutes is not, and a
    // now before at is not.
    assertTrue(AppAuthRules.fresh(0, 20 * minute - 1));
    assertFalse(AppAuthRules.fresh(0, 20 * minute));
    assertFalse(AppAuthRules.fresh(minute, 0));
  }
}
