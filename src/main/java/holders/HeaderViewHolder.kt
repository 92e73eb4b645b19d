package holders

import android.view.View
import android.widget.TextView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder

/**
 * The header row of a list (one of its [Recycler.headerCount] rows), which shows no item:
 * [titleView], when it is a text view, shows the list's title ([Recycler.defaultTitle]); any
 * other header keeps the content its layout gives it.
 */
class HeaderViewHolder<T>(
    recycler: Recycler<T>,
    view: View,
    private val titleView: View
) : RecyclerViewHolder<T>(recycler, view, false) {

    override fun bind(position: Int, item: T) {}

    override fun onPosition(position: Int) {
        val title = recycler?.defaultTitle
        if (!title.isNullOrEmpty())
            (titleView as? TextView)?.text = title
    }
}
