/*
 * Abstract singleton base that hands each new instance to the app-wide BroadcastReceivers, wiring
 * its annotated methods at construction.
 */
package com.albedor.android.girders.core.ui.common;

import com.google.inject.Singleton;
import com.albedor.android.girders.core.GirdersApp;

@Singleton
public abstract class BroadcastingController {

    public BroadcastingController() {
        // This runs before subclass field initializers and constructor bodies, so annotated
        // methods called here see those fields unset.
        GirdersApp.broadcastReceivers().processAnnotations(this);
    }
}
