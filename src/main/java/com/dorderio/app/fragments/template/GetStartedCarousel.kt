/*
 * Builds a horizontal carousel of format sections inside a row of a templates overview. At
 * creation it sets a horizontal layout and an adapter over the enabled sections that have formats.
 * Each cell shows a section's label and a thumbnail. A tap on a cell's card opens the formats
 * screen for that section in the overview's container, added to the back stack.
 */
package com.dorderio.app.fragments.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.TemplatesOverview
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.Cache
import com.dorderio.core.util.picasso
import com.dorderio.flyers.R
import extensions.withArguments

/**
 * The "get started" row of a templates overview ([TemplatesOverview]): a carousel of the format
 * sections (categories), each opening the formats of its section to start a design in.
 */
class GetStartedCarousel(
    private val overview: TemplatesOverview,
    private val recyclerView: RecyclerView,
    @Suppress("UNUSED_PARAMETER") holder: RecyclerView.ViewHolder
) {
    /** The enabled sections that hold formats. */
    private val sections: List<AccountInfo>
        get() = Cache.formats.filter { it.isEnabled && it.formats.isNotEmpty() }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        // The sections are filtered from the cache once, here, and the adapter keeps that list, so
        // later cache changes don't show until a new carousel is made.
        recyclerView.adapter = Adapter(sections)
    }

    /** Shows the formats of [section] in place of the overview. */
    private fun open(section: AccountInfo) {
        // With no toolbar activity, the tap is dropped.
        val activity = overview.toolbarActivity ?: return
        val screen = Screen.FORMATS.create()
        screen.withArguments("item" to section.key, "argShowTitle" to true, "argHomeSectionLabel" to section.toString())
        // The overview adds its own arguments too, after the section ones.
        overview.putArguments(screen)
        activity.showScreen(screen, R.id.container, addToBackStack = true)
    }

    private inner class Adapter(private val entries: List<AccountInfo>) : RecyclerView.Adapter<CellHolder>() {
        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CellHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_template_collection, parent, false))

        override fun onBindViewHolder(cell: CellHolder, position: Int) = cell.bind(entries[position])
    }

    private inner class CellHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvLabel: TextView = view.findViewById(R.id.tvLabel)
        private val ivIcon: ImageView = view.findViewById(R.id.ivIcon)

        fun bind(section: AccountInfo) {
            tvLabel.text = section.toString()
            // The section's own thumbnail is used, else the first format image that isn't null,
            // else the templates icon.
            val thumb = section.thumbUrl ?: section.formats.firstNotNullOfOrNull { it.imageUrl }
            if (thumb != null) picasso.load(thumb).into(ivIcon) else ivIcon.setImageResource(R.drawable.ic_templates_24dp)
            // The listener is set again on each bind, so a reused cell opens the section it now
            // shows.
            itemView.findViewById<View>(R.id.cardView).setOnClickListener { open(section) }
        }
    }
}
