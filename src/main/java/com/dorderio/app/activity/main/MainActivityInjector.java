package com.dorderio.app.activity.main;

/**
 * Injects the dependencies of {@link MainActivity}; the application component
 * ({@link com.dorderio.app.DaggerComponentFactory}) is one.
 */
public interface MainActivityInjector {
    void inject(MainActivity activity);
}
