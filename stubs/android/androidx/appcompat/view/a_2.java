// Stand-in for an R8-merged string helper that the shrunk app placed in androidx.appcompat.view
// (no AppCompat release has it): concatenates a prefix and a value.
package androidx.appcompat.view;

public final class a_2 {
    private a_2() {
    }

    /** The prefix followed by the value's string form ("null" for null). */
    public static String a(String prefix, Object value) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(value);
        return sb.toString();
    }
}
