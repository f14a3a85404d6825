/*
 * Accepts a name only when non-blank, at most 180 characters, not "." or "..", and free of
 * slashes, control characters and <>:"|?*.
 */
package de.lanrito.huelle;

/** Validiert Dateinamen aus nicht vertrauenswürdigen Web-Dateinamen. */
public final class ExportRules {
  private ExportRules() {}
  public static boolean validName(String name) {
    return name != null && !name.trim().isEmpty() && name.length() <= 180 &&
      !name.matches("(?s).*[\\\\/\\x00-\\x1f<>:\"|?*].*") && !name.equals(".") && !name.equals("..");
  }
}
