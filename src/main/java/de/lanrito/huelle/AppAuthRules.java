/*
 * Validation and URL-building rules for the native sign-in flow, written without Android types so
 * they run in plain unit tests. Start URLs are recognised and built from an origin and an app
 * kind. random and challenge produce the S256 verifier/challenge pair and the state token. The
 * return URL is parsed strictly. Every check fails closed: a parse error gives false or null,
 * never an exception.
 */
package de.lanrito.huelle;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reine, ohne Android testbare Regeln für native Authentifizierungen.
 */
public final class AppAuthRules {
  public static boolean embeddedScheme(String scheme) {
    // The whole scheme must match, ignoring case: "HTTPS" and "blob" pass, while null or "intent"
    // do not.
    return scheme != null && scheme.toLowerCase(Locale.ROOT).matches("https?|blob|data|about");
  }
  /**
   * There is no null check here, so a null kind throws.
   */
  public static boolean suite(String kind) { return kind.matches("pdf|recap|mail|hr|task"); }
  /**
   * Only "pdf" and "recap" get "/api/anmeldung". Every other kind, including kinds that suite
   * rejects, gets "/anmeldung".
   */
  public static String base(String kind) { return kind.equals("pdf") || kind.equals("recap") ? "/api/anmeldung" : "/anmeldung"; }
  public static boolean origin(String raw, String origin) {
    try {
      URI u = URI.create(raw), base = URI.create(origin);
      return u.getUserInfo() == null && u.getScheme() != null && u.getScheme().equals(base.getScheme())
        && u.getHost() != null && u.getHost().equalsIgnoreCase(base.getHost()) && port(u) == port(base);
    } catch (Exception ignored) {
      return false;
    }
  }
  /**
   * When no port is given, https counts as 443 and every other scheme as 80.
   */
  private static int port(URI u) { return u.getPort() == -1 ? ("https".equals(u.getScheme()) ? 443 : 80) : u.getPort(); }
  public static String safeNext(String value) {
    // Only single-slash local paths pass: "/a" passes, while "//host", "a" or any value holding a
    // backslash, CR or LF becomes null.
    return value == null || !value.startsWith("/") || value.startsWith("//") || value.matches("(?s).*[\\\\\r\n].*") ? null : value;
  }
  public static String random(int bytes) {
    byte[] buffer = new byte[bytes];
    new SecureRandom().nextBytes(buffer);
    // Base64url without padding, so 32 bytes become 43 characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
  }
  public static String challenge(String verifier) throws Exception {
    // This is the SHA-256 of the ASCII verifier. The 32-byte digest always encodes to 43
    // characters.
    return Base64.getUrlEncoder().withoutPadding()
      .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
  }
  public static Map<String, String> parseReturn(String raw, String scheme) {
    try {
      URI u = URI.create(raw);
      if (!scheme.equals(u.getScheme()) || !"auth".equals(u.getHost()) || !"/rueckkehr".equals(u.getRawPath()) ||
        u.getUserInfo() != null || u.getPort() != -1 || u.getRawFragment() != null || u.getRawQuery() == null) return null;
      Map<String, String> values = new LinkedHashMap<>();
      for (String part : u.getRawQuery().split("&", -1)) {
        String[] pair = part.split("=", -1);
        // Each part needs exactly one "=". A repeated key makes put return the old value, which
        // rejects the whole URL. Split with -1 keeps a trailing empty part, so "a=1&" fails.
        if (pair.length != 2 || values.put(pair[0], pair[1]) != null) return null;
      }
      // Exactly the keys code and state, with raw values not percent-decoded. code must be 43
      // URL-safe characters and state 16 to 128.
      if (values.size() != 2 || !values.getOrDefault("code", "").matches("[A-Za-z0-9_-]{43}") ||
        !values.getOrDefault("state", "").matches("[A-Za-z0-9_-]{16,128}")) return null;
      return values;
    } catch (Exception ignored) {
      return null;
    }
  }
  public static boolean plainStart(String raw, String origin, String kind) {
    if (!suite(kind) || !origin(raw, origin)) return false;
    try {
      URI u = URI.create(raw);
      String path = u.getPath();
      // For "mail", "/anmeldung/suite/start" and "/anmelden/suite" are accepted. For "pdf", only
      // "/api/anmeldung/suite/start" is.
      if (!path.equals(base(kind) + "/suite/start") && !(base(kind).equals("/anmeldung") && path.equals("/anmelden/suite"))) return false;
      // A query naming client, rueckweg, challenge or state at its start or after "&" is not a
      // plain start: "?weiter=/x" passes, "?a=1&state=z" fails.
      return u.getRawQuery() == null || !u.getRawQuery().matches("(?s)(^|.*&)(client|rueckweg|challenge|state)=.*");
    } catch (Exception ignored) {
      return false;
    }
  }
  public static String start(String origin, String kind, String redirect, String challenge, String state, String next) {
    // redirect, challenge and state are inserted unencoded, so they must already be URL-safe.
    String raw = origin + base(kind) + "/suite/start?client=app%3A" + kind + "&rueckweg=" + redirect +
      "&challenge=" + challenge + "&state=" + state;
    String weiter = safeNext(next);
    // next is appended only if safeNext accepts it, and then form-encoded.
    if (weiter != null) raw += "&weiter=" + encode(weiter);
    return raw;
  }
  /**
   * The record is fresh for under 1,200,000 ms (20 minutes). A createdAt in the future fails.
   */
  public static boolean fresh(long createdAt, long now) { return now >= createdAt && now - createdAt < 20L * 60L * 1000L; }
  private static String encode(String value) {
    try { return java.net.URLEncoder.encode(value, "UTF-8"); }
    catch (Exception error) { throw new IllegalStateException(error); }
  }
}
