// Stand-in for an R8-merged string helper that the shrunk app placed in android.support.v4.media
// (no support or media release has it): a StringBuilder that starts with the given text.
package android.support.v4.media;

public final class c_2 {
    private c_2() {
    }

    /** A new StringBuilder holding the prefix, for the caller to append to. */
    public static StringBuilder a(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        return sb;
    }
}
