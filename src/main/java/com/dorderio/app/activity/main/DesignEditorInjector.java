package com.dorderio.app.activity.main;

/**
 * Injects the dependencies of {@link DesignEditorActivity}; the application component
 * ({@link com.dorderio.app.DaggerComponentFactory}) is one.
 */
public interface DesignEditorInjector {
    void inject(DesignEditorActivity activity);
}
