// Stand-in for the balloon popup library's drawable resources under the shrunk app's name k2.g_2
// (it.beppi:balloonpopuplibrary is not served). The four balloon backgrounds live in the app's
// res/drawable as balloon_bg_*.xml, since a stand-in has no resources of its own.
package k2;

import com.dorderio.flyers.R;

public final class g_2 {
    private g_2() {
    }

    public static final int bg_circle = R.drawable.balloon_bg_circle;
    public static final int bg_rounded_square = R.drawable.balloon_bg_rounded_square;
    public static final int bg_little_rounded_square = R.drawable.balloon_bg_little_rounded_square;
    public static final int bg_square = R.drawable.balloon_bg_square;
}
