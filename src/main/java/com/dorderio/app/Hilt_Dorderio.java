package com.dorderio.app;

import android.app.Application;

import androidx.annotation.CallSuper;

public abstract class Hilt_Dorderio extends Application implements d8.d_2 {
    public boolean injected = false;
    // Creates the application component on first request
    public final v7.d_2 componentHolder = new v7.d_2(
            new v7.f_2() {
                @Override
                public Object get() {
                    DaggerComponentFactory.Builder builder = DaggerComponentFactory.builder();
                    builder.contextModule = new x7.c_2(Hilt_Dorderio.this);
                    return builder.build();
                }
            }
    );

    public final v7.d_2 getComponentHolder() {
        return componentHolder;
    }

    public void inject() {
        // The flag makes repeat calls no-ops, so fields are injected at most once.
        if (!injected) {
            injected = true;
            ((AppInjector) componentHolder.s6()).inject((Dorderio) this);
        }
    }

    @Override
    public d8.c_2 j9() {
        return componentHolder;
    }

    @CallSuper
    @Override
    public void onCreate() {
        // inject() runs before super.onCreate(), so a subclass that calls super first already has
        // its injected fields set.
        inject();
        super.onCreate();
    }

    @Override
    public final Object s6() {
        return componentHolder.s6();
    }
}
