/*
 * A ViewPager that keeps the selected page within minPage to maxPage. A touch drag is swallowed
 * when it pulls past the boundary page toward the forbidden side. A programmatic move out of range
 * either stays on the current page, if that page is in range, or goes to the nearer bound. When it
 * stays, selection listeners are notified again through ViewPager's private
 * dispatchOnPageSelected, reached by reflection. That method is looked up in each constructor, so
 * construction throws NoSuchMethodException if it cannot be found.
 */
package com.dorderio.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Method;

public final class LimitedViewPager extends ViewPager {
  /**
   * With the defaults, only negative pages are out of range. Both limits are public and may be
   * changed at any time, and the checks read them on each event.
   */
  public int maxPage = Integer.MAX_VALUE;
  public int minPage = 0;
  /**
   * X position of the last ACTION_DOWN. Every later move is measured against this point, not
   * against the previous move.
   */
  public float lastTouchX;
  /**
   * Matches the method by exact name and a single int parameter, then makes it callable despite
   * being private.
   */
  public final Method findDispatchSelectedMethod() throws NoSuchMethodException {
    final Method dos = ViewPager.class.getDeclaredMethod("dispatchOnPageSelected", int.class);
    dos.setAccessible(true);
    return dos;
  }
  /** ViewPager's hidden page selection dispatch, used to notify listeners when a page outside the limits is requested */
  public final Method dispatchSelectedMethod;

  public final boolean isSwipeBeyondLimit(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // A positive delta means the finger has moved right of where it went down.
      float touchXDelta = event.getX() - lastTouchX;

      // Example: minPage 2, current page 2, down at x 100, move to x 150 gives delta 50 > 0, so
      // the event is blocked. Leftward drags from the same page pass. Only a current page equal to
      // a bound can block, so a page already outside the range is never blocked here.
      return touchXDelta > 0 && getCurrentItem() == minPage
          || touchXDelta < 0 && getCurrentItem() == maxPage;
    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Other actions, such as UP, leave lastTouchX untouched and are never blocked.
      lastTouchX = event.getX();
    }

    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // A blocked move skips the parent entirely, so the pager does not intercept it and children
    // receive the event.
    return !isSwipeBeyondLimit(event) && super.onInterceptTouchEvent(event);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A blocked move is neither consumed nor passed to the parent, so the pager does not scroll
    // for it.
    return !isSwipeBeyondLimit(event) && super.onTouchEvent(event);
  }

  @Override
  public void setCurrentItem(int item, boolean smoothScroll) {
    if (minPage > item || maxPage < item) {
      if (minPage <= getCurrentItem() && maxPage >= getCurrentItem()) {
        // Example: range 0 to 3, current page 2, request 5. The pager stays on page 2 and
        // selection listeners hear about page 2 again.
        super.setCurrentItem(getCurrentItem(), smoothScroll);

        try {
          dispatchSelectedMethod.invoke(this, getCurrentItem());
        } catch (Throwable e) {
          // The helper rethrows the reflective failure unchanged, including checked exceptions. It
          // never returns, so the outer throw is never reached.
          throw rethrowUnchecked(e);
        }
      } else
        super.setCurrentItem(item >= minPage ? maxPage : minPage, smoothScroll);
    } else
      super.setCurrentItem(item, smoothScroll);
  }

  /**
   * Same rules as the two-argument overload, but the parent chooses whether to animate.
   */
  @Override
  public void setCurrentItem(int item){
    if (minPage > item || maxPage < item){
      if (minPage <= getCurrentItem() && maxPage >= getCurrentItem()){
        super.setCurrentItem(getCurrentItem());
        try {
          dispatchSelectedMethod.invoke(this, getCurrentItem());
        } catch (Throwable e) {
          throw rethrowUnchecked(e);
        }
      } else super.setCurrentItem(item >= minPage ? maxPage : minPage);
    } else super.setCurrentItem(item);
  }

  /** Rethrows any throwable as it is, without wrapping checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is unchecked, so the original throwable leaves as it is, and checked types need no
    // throws clause at the call site.
    throw (T) thrown;
  }

  // Boilerplate ===================================================================================

  public LimitedViewPager(Context context) throws NoSuchMethodException {
    super(context);
    // The field is final, so the lookup must succeed in each constructor.
    dispatchSelectedMethod = findDispatchSelectedMethod();
  }

  public LimitedViewPager(Context context, AttributeSet attr) throws NoSuchMethodException {
    super(context, attr);
    dispatchSelectedMethod = findDispatchSelectedMethod();
  }
}
