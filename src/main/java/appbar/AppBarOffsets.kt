package appbar

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * Moves this app bar to [offset] pixels from its expanded position (0 expanded, minus its scroll
 * range collapsed) at once, as if the content had been scrolled that far.
 */
fun AppBarLayout.setOffset(offset: Int) {
    val behavior = (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AppBarLayout.Behavior
    if (behavior != null) {
        behavior.topAndBottomOffset = offset.coerceIn(-totalScrollRange, 0)
        requestLayout()
    } else
        setExpanded(offset == 0, false)
}
