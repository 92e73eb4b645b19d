package com.dorderio.app.fragments.tour;

/**
 * A screen mix-in that takes the answer to a permission request. It is written in Java so that its
 * {@link #onRequestPermissionsResult} has the platform's flexible signature: screens override it
 * with {@code Array<String>} or with {@code Array<out String>}, as the fragment's own method allows
 * both, and either form overrides this one.
 */
public interface PermissionsResultReceiver {

    /** Passes the answer on to {@link #handlePermissionsResult} */
    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionsResult(requestCode, permissions, grantResults);
    }

    /** Acts on the answer to the permission request {@code requestCode} */
    void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
