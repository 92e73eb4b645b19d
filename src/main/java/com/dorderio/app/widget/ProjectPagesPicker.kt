package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.iToast
import com.dorderio.flyers.R
import com.squareup.picasso.Picasso
import extensions.args

/**
 * The pages of a design to pick ("argProject"): for a PDF export the pages to export, for the
 * scheduler ("argScheduleFlow") the one page to post. The choice goes back as "cmdPagesSelected"
 * with the asker's tag ("item") as data and the indexes of the pages picked, in order, as extra.
 */
class ProjectPagesPicker : RecyclerDialogFragment<ProjectPage>() {

    private val project: Project by lazy {
        arguments?.getString("argProject")?.let { gson.fromJson(it, Project::class.java) } ?: Project()
    }

    private val singlePage: Boolean
        get() = arguments?.getBoolean("argScheduleFlow") == true

    /** The indexes of the pages picked */
    private val selected = sortedSetOf<Int>()

    override fun getDialogTag(): String = DialogScreen.PROJECT_PAGES_PICKER.name

    override fun getDialogTitle(): CharSequence? = arguments?.getString(ARG_TITLE)

    override fun getDialogTitleRes(): Int = if (arguments?.getString(ARG_TITLE) == null) R.string.select_pages else 0

    /** The dialog's title, such as the export it picks pages for */
    fun setScreenTitle(title: String) {
        args.putString(ARG_TITLE, title)
    }

    override val cache: List<ProjectPage>
        get() = project.pages

    override val needsRefresh: Boolean
        get() = false

    override val spanCount: Int
        get() = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getIntArray("SELECTED")?.let { selected.addAll(it.toList()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray("SELECTED", selected.toIntArray())
    }

    override fun fetchItems() {
        setItems(cache)
        completeRefresh()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_page_export_overview

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<ProjectPage> = PageViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<ProjectPage> = PageViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        if (singlePage) {
            selected.clear()
            selected += position
            deliver()
            return
        }
        if (!selected.remove(position))
            selected += position
        notifyItemChanged(position)
    }

    override fun configureBuilder(db: AlertDialog.Builder) {
        if (!singlePage)
            db.setPositiveButton(android.R.string.ok, null)
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    /** The OK button sends the pages, and keeps the dialog open while none is picked */
    override fun onAlertShown(d: AlertDialog) {
        super.onAlertShown(d)
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (selected.isEmpty())
                iToast(R.string.select_pages)
            else
                deliver()
        }
    }

    private fun deliver() {
        val tag = arguments?.getString("item")
        Event("cmdPagesSelected", tag, data = tag, extra = selected.toIntArray()).post(0L)
        dismiss()
    }

    /** A page: its image, its number and whether it is picked */
    inner class PageViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        private val image: ImageView = itemView.findViewById(R.id.ivPage)
        private val number: TextView = itemView.findViewById(R.id.tvPage)
        private val selectedIcon: View = itemView.findViewById(R.id.ivSelected)
        private val selectionBox: View = itemView.findViewById(R.id.vSelectionBox)

        override fun bind(position: Int, item: ProjectPage) {
            number.text = (position + 1).toString()
            val isSelected = position in selected
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE
            item.thumbUrl.takeIf { it.isNotEmpty() }?.let { Picasso.get().load(it).fit().centerCrop().into(image) }
                ?: run { Picasso.get().cancelRequest(image); image.setImageDrawable(null) }
        }
    }

    companion object {
        const val ARG_TITLE = "argTitle"
    }
}
