/*
 * Gives the WebView code a service worker controller under Robolectric. Each getInstance returns a
 * fresh stub whose settings are null and whose client setter does nothing.
 */
package com.telvanex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of the platform: the WebView's service worker controller, which Robolectric lacks. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object exists, so code under test that reads the settings gets null.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
