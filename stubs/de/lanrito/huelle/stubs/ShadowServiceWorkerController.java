/*
 * Stand-in for the WebView's ServiceWorkerController, which Robolectric has no provider for. It
 * keeps the client Capacitor sets; no service worker ever runs here.
 */
package de.lanrito.huelle.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      private ServiceWorkerClient client;
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    };
  }
}
