/*
 * Stand-in for the device's WebView provider, which Robolectric's WebView lacks: its package, whose
 * major version Capacitor reads at start, and the progress of a page, which is whole as soon as it
 * is loaded (Capacitor's client tells page loads only at 100). The rest is Robolectric's
 * ShadowWebView.
 */
package de.lanrito.huelle.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo paket = new PackageInfo();
    paket.packageName = "com.google.android.webview";
    paket.versionName = "130.0";
    return paket;
  }

  @Implementation
  protected int getProgress() { return 100; }
}
