package fragments

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import java.lang.ref.WeakReference

/**
 * Follows the scrolling of a list shown by [target] (held weakly): while the list is scrolled away
 * from its top, the toolbar activity's app bar shows itself selected (lifted), when the activity
 * lets its content drive that. Subclasses add what else their screen does on scroll.
 */
open class RecyclerScrollListener<T>(target: T) : RecyclerView.OnScrollListener() {

    private val targetRef = WeakReference(target)

    /** The screen of the list, while it lives */
    fun target(): T? = targetRef.get()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val activity = (target() as? Fragment)?.activity as? ToolbarActivity ?: return

        if (activity.isMainScreenReady && !activity.isAppBarLiftOnScroll)
            activity.setSelectedState(recyclerView.canScrollVertically(-1))
    }
}
