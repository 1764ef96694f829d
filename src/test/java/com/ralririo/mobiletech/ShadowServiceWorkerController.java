/*
 * The shadow's getInstance returns a controller whose settings are null and which ignores any
 * client it is given.
 */
package com.ralririo.mobiletech;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Fills a gap of the host: Robolectric has no ServiceWorkerController, which Cordova's SystemWebViewClient asks for. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * A static implementation, so every getInstance call gets a new anonymous controller without
     * touching the platform class.
     */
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
