package screens

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.fetchCompanyDefault
import com.dorderio.app.utilities.fetchStandardSizes
import com.dorderio.app.utilities.microApp
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * The QuickBooks tab of the photo book app (micro app PHBK): the book formats (photo books and
 * presentations) at hand, each opening its templates. It is the screen the toolbar's search and
 * branding are shown on (ScreenFragment.isMarkedScreen).
 */
class SetupPlaceholdersImages : RecyclerScreenFragment<CachedAccount>() {

    override val screen: ScreenId = Screen.QUICK_BOOKS

    /** The format ids of the books: those of the app's micro app, else of the photo book app */
    private val bookFormatIds: Set<String>
        get() = (microApp ?: MicroApp.PHBK).formatIds.map { it.lowercase() }.toSet()

    /** The book formats among the cached ones */
    override val cache: List<CachedAccount>
        get() = Cache.leafFormats.filter { format ->
            listOf(format.id, format.key, format.name).any { it.lowercase() in bookFormatIds } ||
                format.category?.lowercase() in bookFormatIds
        }.distinctBy { it.key }

    override val emptyTextRes: Int
        get() = R.string.no_results

    /** Loads the company's formats when none are cached, then the standard sizes */
    override fun fetchItems() {
        fun done(success: Boolean) {
            if (!isAdded)
                return
            setItems(cache)
            if (!success)
                setRefreshing(false)
            completeRefresh()
        }

        if (Cache.formats.isEmpty())
            context.fetchCompanyDefault { success ->
                if (success) fetchStandardSizes(context) { done(it) } else done(false)
            }
        else
            fetchStandardSizes(context) { done(it) }
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_format

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<CachedAccount> = FormatViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<CachedAccount> = FormatViewHolder(v)

    /** Opens the templates of the tapped format */
    override fun onItemClick(v: View, position: Int) {
        val format = items.getOrNull(position) ?: return
        val activity = activity ?: return
        startActivity(Intent(activity, PickTemplateActivity::class.java).putExtra("argLayoutFormat", gson.toJson(format)))
    }

    /** A format: its name and size */
    inner class FormatViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        private val nameView: TextView = itemView.findViewById(R.id.tvName)

        override fun bind(position: Int, item: CachedAccount) {
            nameView.text = listOf(item.title.ifEmpty { item.name }, item.sizeText).filter { it.isNotEmpty() }.joinToString(" · ")
        }
    }
}
