package com.dorderio.app.fragments.template

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.create.TemplatesOverview
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Event
import com.dorderio.app.model.Format
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateInfo
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.toTemplates
import com.dorderio.core.util.picasso
import com.dorderio.core.util.serialized as toJson
import com.dorderio.flyers.R
import config.ConfigLoader
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import java.net.URLEncoder

/**
 * The template carousel of one section of a templates overview ([TemplatesOverview]): it loads the
 * templates of the section's format, or those the section's key finds, shows them in
 * [recyclerView] and opens the preview of a template tapped. Its preview animation scrolls the
 * carousel slowly along while the section is shown.
 */
class TemplateSection(
    private val overview: TemplatesOverview,
    private val recyclerView: RecyclerView,
    private val holder: RecyclerView.ViewHolder,
    item: HomeSection,
    private val project: Project?,
    campaign: Format?
) {
    companion object {
        /** How many templates a carousel shows. */
        private const val PAGE_SIZE = 20

        /** How far the preview animation scrolls per step, and how often. */
        private const val PREVIEW_STEP_PX = 2
        private const val PREVIEW_STEP_MS = 30L

        /** The entry a section shows while it has no templates to show. */
        fun getPlaceholderTemplate(): ListItem = PlaceholderTemplate

        /** Whether [section] still shows the data of [dataKey], so that a reply for it may be shown. */
        fun isSameDataKey(dataKey: String?, section: TemplateSection): Boolean = dataKey == section.dataKey

        fun isSameDataKeyFor(dataKey: String?, section: TemplateSection): Boolean = isSameDataKey(dataKey, section)
    }

    private object PlaceholderTemplate : ListItem {
        override val title: String get() = ""
    }

    /** Whether the section is on a screen the user sees. */
    class Visibility {
        var isVisibleToUser: Boolean = true
    }

    var item: HomeSection = item
        private set

    val homeSection: HomeSection get() = item

    var campaign: Format? = campaign

    val visibility = Visibility()

    /** A load skipped while the section was hidden, done once it is shown. */
    var refreshPending = false

    val key: String? get() = item.key

    /** Where the section's formats and templates come from ([Dorderio.formatsRepository]). */
    val formatsRepository: FormatsRepository get() = Dorderio.formatsRepository

    /** The cache of the fetched template lists, which knows when they are stale: the same repository. */
    val templatesCache: FormatsRepository get() = formatsRepository

    val sectionName: String get() = item.title ?: item.key.orEmpty()

    /** The format the section's templates are in, when it is one of the cached formats. */
    val layoutFormat: CachedAccount?
        get() = Cache.formats().firstOrNull { format ->
            item.layoutFormatId != null && format.id == item.layoutFormatId || item.key != null && format.key == item.key
        }

    /** The company whose templates the section shows. */
    private val companyKey: String get() = item.companyId?.toString() ?: item.companyDomain ?: activeCompanyIdString()

    /** What the section's data is loaded for; a reply for other data is dropped. */
    val dataKey: String get() = "${companyKey}_${layoutFormat?.id ?: item.key.orEmpty()}"

    /** The templates shown, or the placeholder. */
    private val entries = ArrayList<Any>()

    private val handler = Handler(Looper.getMainLooper())
    private var playing = false

    private val previewStep = object : Runnable {
        override fun run() {
            if (!playing)
                return
            // At the end of the carousel the animation starts over from the first template
            if (!recyclerView.canScrollHorizontally(1))
                recyclerView.scrollToPosition(0)
            else
                recyclerView.scrollBy(PREVIEW_STEP_PX, 0)
            handler.postDelayed(this, PREVIEW_STEP_MS)
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = Adapter()
        reloadData()
    }

    /** Shows [item] instead; its templates are loaded again when it shows other data. */
    fun update(item: HomeSection) {
        val before = dataKey
        this.item = item
        campaign = item.campaign ?: campaign
        if (dataKey != before || entries.isEmpty())
            reloadData()
    }

    fun setItems(items: List<ListItem>) {
        showEntries(items)
    }

    private fun showEntries(items: List<Any>) {
        entries.clear()
        entries.addAll(items.ifEmpty { listOf(getPlaceholderTemplate()) })
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Loads the section's templates: those of its format, or else those its key finds. A hidden
     * section loads once it is shown.
     */
    fun reloadData() {
        if (!visibility.isVisibleToUser) {
            refreshPending = true
            return
        }
        refreshPending = false

        val key = dataKey
        val format = layoutFormat
        val path = if (format != null)
            "brand/companies/%1\$s/formats/%2\$s/templates?consume=true&limit=%3\$d&first=0".format(companyKey, format.id, PAGE_SIZE)
        else
            "brand/companies/%1\$s/templates?consume=true&q=%2\$s&limit=%3\$d&first=0".format(companyKey, URLEncoder.encode(item.key.orEmpty(), "utf-8"), PAGE_SIZE)

        FirestarterK<JSONArray>(overview.activity, path, null, ConfigLoader.apiUrl()) { response ->
            if (!isSameDataKey(key, this))
                return@FirestarterK
            val templates = response.result?.toTemplates()?.filter { !it.isHidden }
            showEntries(templates ?: emptyList())
        }
    }

    fun onVisibilityChanged(isVisibleToUser: Boolean) {
        visibility.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser && refreshPending)
            reloadData()
        if (!isVisibleToUser)
            stopPreviews()
    }

    fun playPreviews() {
        if (playing || !visibility.isVisibleToUser)
            return
        playing = true
        handler.postDelayed(previewStep, PREVIEW_STEP_MS)
    }

    fun stopPreviews() {
        playing = false
        handler.removeCallbacks(previewStep)
    }

    /** Templates unlocked or paid for change their badges. */
    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyCreditChanged" || event.command == "cmdRefreshTemplates")
            recyclerView.adapter?.notifyDataSetChanged()
    }

    /** Opens the preview of [template], from which a design is made of it. */
    private fun open(template: TemplateInfo) {
        val activity = overview.activity ?: return
        activity.startActivity(
            activity.intentFor<ViewerActivity>(
                "argTemplate" to template.toJson(),
                "argLayoutFormat" to layoutFormat?.toJson(),
                "item" to holder.hashCode()
            )
        )
    }

    private inner class Adapter : RecyclerView.Adapter<CellHolder>() {
        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CellHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_template, parent, false))

        override fun onBindViewHolder(holder: CellHolder, position: Int) = holder.bind(entries[position])
    }

    private inner class CellHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivTemplate: ImageView = view.findViewById(R.id.ivTemplate)
        private val tvName: TextView = view.findViewById(R.id.tvName)
        private val tvFree: View = view.findViewById(R.id.tvFree)
        private val tvLocked: View = view.findViewById(R.id.tvLocked)
        private val tvSet: View = view.findViewById(R.id.tvSet)

        fun bind(entry: Any) {
            val template = entry as? TemplateInfo
            tvName.text = template?.displayName ?: (entry as? ListItem)?.title
            val format = layoutFormat
            // Premium templates not yet paid for show the lock; free ones their badge
            val credits = template?.takeIf { it.id !in Cache.unlockedTemplates }?.requiredCredit(format) ?: 0
            tvLocked.visibility = if (credits > 0) View.VISIBLE else View.GONE
            tvFree.visibility = if (template != null && !template.isPremium) View.VISIBLE else View.GONE
            tvSet.visibility = if (template?.isTemplateSet == true) View.VISIBLE else View.GONE

            val url = template?.thumbUrl(format, project)
            if (url != null)
                picasso.load(url).into(ivTemplate)
            else {
                picasso.cancelRequest(ivTemplate)
                ivTemplate.setImageDrawable(null)
            }
            itemView.setOnClickListener { if (template != null) open(template) }
        }
    }
}
