package recycler

import android.widget.TextView
import com.dorderio.core.base.recycler.Recycler

/**
 * The row a [Recycler] shows while it has nothing to show: it says so in [emptyTextView], with
 * the list's empty text.
 */
interface EmptyView {

    /** The list the row belongs to, while it exists */
    val recycler: Recycler<*>?

    /** The view showing the empty text, if the row's layout has one */
    val emptyTextView: TextView?

    /** The row is shown at [position] */
    fun onBindEmpty(position: Int) {
        onBindEmpty()
    }

    /** Shows the list's empty text ([Recycler.emptyText], else [Recycler.emptyTextRes]) */
    fun onBindEmpty() {
        val textView = emptyTextView ?: return
        val recycler = recycler ?: return
        textView.text = recycler.emptyText.ifEmpty {
            if (recycler.emptyTextRes != 0) textView.context.getString(recycler.emptyTextRes) else ""
        }
    }

    /** The row was attached to the list again: its text follows the list's current state */
    fun onAttached() {
        onBindEmpty()
    }
}
