// Stand-in for Maoni's context helper under the shrunk app's name j7.a (org.rm3l:maoni; the served
// release needs the pre-AndroidX support library): reads a field of the app's BuildConfig.
package j7;

import android.content.Context;

public final class a {
    private a() {
    }

    /** The value of {@code BuildConfig.<fieldName>} in the app's package, or null when there is none. */
    public static Object a(Context context, String fieldName) {
        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField(fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
