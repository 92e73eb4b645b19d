/*
 * Drawer-based main activity base that injects the concrete MainActivity through
 * MainActivityInjector. The constructor registers a context-available listener, so injection
 * happens once during creation.
 */
package com.dorderio.app.activity.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.DrawerActivity;

public abstract class Hilt_MainActivity extends DrawerActivity {
    public boolean injected = false;

    public Hilt_MainActivity() {
        // Registered before creation starts so the callback fires when a context first exists.
        addContextListener();
    }

    // Injects as soon as a context is available
    private void addContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    public void inject() {
        if (!injected) {
            // Setting the flag first keeps repeated calls from injecting again.
            injected = true;
            ((MainActivityInjector) generatedComponent()).inject((MainActivity) this);
        }
    }
}
