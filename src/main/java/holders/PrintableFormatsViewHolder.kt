package holders

import android.view.View
import android.widget.TextView
import com.dorderio.app.model.AccountInfo
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder

/**
 * The heading row of the printable formats in a formats list (the section "PRINTABLE_FORMATS"):
 * [titleView] shows the section's title. Clicking it does nothing, the formats below are chosen.
 */
class PrintableFormatsViewHolder(
    recycler: Recycler<AccountInfo>,
    view: View,
    private val titleView: View
) : RecyclerViewHolder<AccountInfo>(recycler, view, false) {

    override fun bind(position: Int, item: AccountInfo) {
        val title = item.title.ifEmpty { item.name }
        if (title.isNotEmpty())
            ((titleView as? TextView) ?: (titleView as? android.view.ViewGroup)?.getChildAt(0) as? TextView)?.text = title
    }
}
