// Stand-in for BalloonPopup (it.beppi:balloonpopuplibrary, not served): a small popup with the
// caller's content on a balloon background, placed next to an anchor view, optionally hidden again
// after a time. Members carry the shrunk app's names: the builder f_2 (fields a context, b anchor,
// c gravity, d stay on screen, i content, k background, l animation, m time to live; a() shows), and
// on the popup p (the window), r (time to live), s (hide timer), a() hide, b(boolean) show again.
package it.beppi.balloonpopuplibrary;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class BalloonPopup {

    public enum BalloonShape {
        oval,
        rounded_square,
        little_rounded_square,
        square
    }

    /** Where the balloon sits relative to its anchor. */
    public enum BalloonGravity {
        /** Above the anchor, centred on it. */
        alltop_center,
        /** Below the anchor, centred on it. */
        allbottom_center,
        /** Over the anchor's centre. */
        center
    }

    public enum BalloonAnimation {
        /** Appears and disappears at once. */
        instantin_instantout,
        /** Appears at once, fades to 75% opacity, and shrinks away when hidden. */
        instantin_fade75_and_popout
    }

    /** Builds and shows a balloon for an anchor. */
    public static class f_2 {
        public final Context a;
        public final View b;
        public BalloonGravity c = BalloonGravity.alltop_center;
        /** Keep the balloon inside the screen. */
        public boolean d = true;
        /** The balloon's content. */
        public View i;
        /** The balloon's background. */
        public Drawable k;
        public BalloonAnimation l = BalloonAnimation.instantin_instantout;
        /** Milliseconds until the balloon hides itself; 0 keeps it until it is dismissed. */
        public int m = 1500;

        public f_2(Context context, View anchor) {
            this.a = context;
            this.b = anchor;
        }

        /** Shows the balloon and returns it. */
        public BalloonPopup a() {
            if (b == null)
                throw new IllegalStateException("A balloon needs an anchor view");
            if (i == null)
                throw new IllegalStateException("A balloon needs content");
            BalloonPopup popup = new BalloonPopup(this);
            popup.b(true);
            return popup;
        }
    }

    private final f_2 builder;
    private final FrameLayout frame;
    /** The window the balloon is shown in. */
    public PopupWindow p;
    /** Milliseconds until the balloon hides itself; 0 keeps it until it is dismissed. */
    public int r;
    /** The pending hide, while the balloon is timed. */
    public k2.b_2 s;

    BalloonPopup(f_2 builder) {
        this.builder = builder;
        this.r = builder.m;
        frame = new FrameLayout(builder.a);
        frame.setBackground(builder.k);
        ViewGroup oldParent = (ViewGroup) builder.i.getParent();
        if (oldParent != null)
            oldParent.removeView(builder.i);
        frame.addView(builder.i);
        p = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setBackgroundDrawable(new ColorDrawable(0));
        p.setOutsideTouchable(false);
    }

    /** Shows the balloon next to its anchor; {@code animate} plays the appearing animation. */
    public void b(boolean animate) {
        View anchor = builder.b;
        frame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = frame.getMeasuredWidth();
        int height = frame.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + (anchor.getWidth() - width) / 2;
        int y;
        switch (builder.c) {
            case allbottom_center:
                y = location[1] + anchor.getHeight();
                break;
            case center:
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case alltop_center:
            default:
                y = location[1] - height;
                break;
        }
        if (builder.d) {
            Rect screen = new Rect();
            anchor.getWindowVisibleDisplayFrame(screen);
            x = Math.max(screen.left, Math.min(x, screen.right - width));
            y = Math.max(screen.top, Math.min(y, screen.bottom - height));
        }
        if (p.isShowing())
            p.update(x, y, width, height);
        else
            p.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        frame.animate().cancel();
        frame.setScaleX(1f);
        frame.setScaleY(1f);
        if (builder.l == BalloonAnimation.instantin_fade75_and_popout) {
            frame.setAlpha(1f);
            if (animate)
                frame.animate().alpha(0.75f).setDuration(300).start();
            else
                frame.setAlpha(0.75f);
        } else {
            frame.setAlpha(1f);
        }

        if (r > 0) {
            if (s == null)
                s = new k2.b_2(r, new k2.f_2(this));
            else
                s.b(r);
        }
    }

    /** Hides the balloon (shrinking it away first when its animation says so). */
    public void a() {
        if (s != null)
            s.a();
        if (!p.isShowing())
            return;
        if (builder.l == BalloonAnimation.instantin_fade75_and_popout) {
            frame.animate().scaleX(0f).scaleY(0f).setDuration(150).withEndAction(p::dismiss).start();
        } else {
            p.dismiss();
        }
    }
}
