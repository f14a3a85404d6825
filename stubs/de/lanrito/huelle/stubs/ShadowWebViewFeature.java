/*
 * Stand-in for the WebView's support-library features: Robolectric's WebView offers none, so this
 * answers that web message listeners and document-start scripts are there (ShadowWebViewCompat).
 */
package de.lanrito.huelle.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
  }
}
