// Stand-in for the balloon popup library's resource class it.beppi.balloonpopuplibrary.R
// (it.beppi:balloonpopuplibrary is not served): its drawables. The four balloon backgrounds live in
// the app's res/drawable as balloon_bg_*.xml, since a stand-in has no resources of its own.
package it.beppi.balloonpopuplibrary;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bg_circle = com.dorderio.flyers.R.drawable.balloon_bg_circle;
        public static final int bg_rounded_square = com.dorderio.flyers.R.drawable.balloon_bg_rounded_square;
        public static final int bg_little_rounded_square = com.dorderio.flyers.R.drawable.balloon_bg_little_rounded_square;
        public static final int bg_square = com.dorderio.flyers.R.drawable.balloon_bg_square;
    }
}
