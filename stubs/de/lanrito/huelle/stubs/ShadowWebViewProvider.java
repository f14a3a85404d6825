/*
 * Stand-in for the device's WebView provider package, which Robolectric's WebView lacks: Capacitor
 * reads its major version at start. Everything else stays Robolectric's ShadowWebView.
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
}
