// Stand-in for Maoni (org.rm3l:maoni; the served release needs the pre-AndroidX support library)
// under the shrunk app's name f7.a: the feedback form's set-up. The builder f7.a.b is filled field by
// field (c window title, d message, e content error text, f content hint, g screenshot hint, h
// include-screenshot text, i screenshot preview hint, j extra layout, b theme, k show the keyboard at
// start, l screen capture, m log capture); f7.a.c holds the form's callbacks; on the set-up, p says
// whether it has been used to start the form.
package f7;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class a {

    /** The form's set-up, field by field. */
    public static class b {
        final String fileProviderAuthority;
        public int b;
        public CharSequence c;
        public CharSequence d;
        public CharSequence e;
        public CharSequence f;
        public CharSequence g;
        public CharSequence h;
        public CharSequence i;
        public int j;
        public boolean k;
        public boolean l = true;
        public boolean m = true;

        public b(String fileProviderAuthority) {
            this.fileProviderAuthority = fileProviderAuthority;
        }
    }

    /** The callbacks of the form that is open: a gets the feedback, b validates, c sets the form up. */
    public static final class c {
        private static final c INSTANCE = new c();

        public g7.a a;
        public g7.a b;
        public g7.a c;

        private c() {
        }

        /** The one set of callbacks (the context is not needed). */
        public static c a(Context context) {
            return INSTANCE;
        }
    }

    public final CharSequence a;
    public final CharSequence b;
    public final CharSequence c;
    public final CharSequence d;
    public final CharSequence e;
    public final CharSequence f;
    public final CharSequence g;
    public final Integer h;
    public final Integer i;
    public final String j;
    /** The context whose callbacks apply; none here, there is one set. */
    public final Context k = null;
    /** Whether shared preferences are captured (never here). */
    public final boolean l = false;
    public final boolean m;
    public final boolean n;
    public final boolean o;
    /** Set once the form has been started with this set-up. */
    public final AtomicBoolean p = new AtomicBoolean(false);

    /** @param unused the shrunk app passes null here */
    public a(b builder, Object unused) {
        this.a = builder.c;
        this.b = builder.d;
        this.c = builder.e;
        this.d = builder.f;
        this.e = builder.g;
        this.f = builder.h;
        this.g = builder.i;
        this.h = builder.j != 0 ? builder.j : null;
        this.i = builder.b != 0 ? builder.b : null;
        this.j = builder.fileProviderAuthority;
        this.m = builder.k;
        this.n = builder.l;
        this.o = builder.m;
    }
}
