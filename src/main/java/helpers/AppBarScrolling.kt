package helpers

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * Keeps the app bar in place: its children no longer scroll away with the content, and the bar
 * can't be dragged.
 */
fun AppBarLayout.disableScroll() {
    for (i in 0 until childCount)
        (getChildAt(i).layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = 0

    val behavior = (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AppBarLayout.Behavior
    behavior?.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
    })

    setExpanded(true, false)
    requestLayout()
}
