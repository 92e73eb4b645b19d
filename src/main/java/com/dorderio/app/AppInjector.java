package com.dorderio.app;

/**
 * Injects the application's dependencies into {@link Dorderio}; the application component
 * ({@link DaggerComponentFactory}) is one.
 */
public interface AppInjector {
    void inject(Dorderio application);
}
