/*
 * Hands out a fresh controller whose settings are null and which drops its client, unlike
 * Android's, which returns settings and keeps the client.
 */
package br.com.sollario.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's WebView provider: Robolectric has none, so ServiceWorkerController.getInstance()
 * throws when Cordova's SystemWebViewClient asks for it. This shadow hands out an inert controller
 * instead, so that MainActivity can start. Named under shadows= in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
