/*
 * Base application class that owns the app-wide dependency component and injects members into the
 * concrete Dorderio application. The component manager's supplier builds the component from
 * DaggerComponentFactory with an ApplicationContextModule that wraps this application. onCreate
 * calls inject before the framework's onCreate, and inject casts the component to AppInjector and
 * fills the Dorderio instance once, guarded by the injected flag.
 */
package com.dorderio.app;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class Hilt_Dorderio extends Application implements GeneratedComponentManagerHolder {
    /**
     * Guards inject so member injection runs at most once per application instance.
     */
    public boolean injected = false;
    // Creates the application component on first request
    public final ApplicationComponentManager componentHolder = new ApplicationComponentManager(
            new ComponentSupplier() {
                @Override
                public Object get() {
                    DaggerComponentFactory.Builder builder = DaggerComponentFactory.builder();
                    // The module receives this application, so the built component can hand it out
                    // as the application context.
                    builder.contextModule = new ApplicationContextModule(Hilt_Dorderio.this);
                    return builder.build();
                }
            }
    );

    public final ApplicationComponentManager getComponentHolder() {
        return componentHolder;
    }

    public void inject() {
        if (!injected) {
            // The flag is set before injecting, so a re-entrant call made during injection returns
            // without injecting twice.
            injected = true;
            ((AppInjector) componentHolder.generatedComponent()).inject((Dorderio) this);
        }
    }

    @Override
    public GeneratedComponentManager<?> componentManager() {
        return componentHolder;
    }

    @CallSuper
    @Override
    public void onCreate() {
        // Injecting before super.onCreate means a subclass that overrides onCreate and calls super
        // first already sees its injected fields.
        inject();
        super.onCreate();
    }

    @Override
    public final Object generatedComponent() {
        return componentHolder.generatedComponent();
    }
}
