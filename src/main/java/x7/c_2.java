package x7;

import android.content.Context;

/**
 * The module that hands the application context to the component.
 */
public final class c_2 {
    private final Context applicationContext;

    public c_2(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The application context the module was created with. */
    public Context getApplicationContext() {
        return applicationContext;
    }
}
