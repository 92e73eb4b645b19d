// Part of the stand-in for the Kotlin Android Extensions plugin's view properties
// (kotlinx.android.synthetic.main.*): as the plugin does, a fragment's property finds its view in
// the fragment's view, and gives null while the fragment has none. Written in Java so that the
// properties keep the plugin's platform type (neither checked as non-null nor nullable).
package kotlinx.android.synthetic;

import android.view.View;
import androidx.fragment.app.Fragment;

public final class ViewLookup {
    private ViewLookup() {}

    /** The view with [id] in [fragment]'s view; null while the fragment has no view */
    @SuppressWarnings("TypeParameterUnusedInFormals")
    public static <T extends View> T inFragment(Fragment fragment, int id) {
        View root = fragment.getView();
        return root != null ? root.<T>findViewById(id) : null;
    }
}
