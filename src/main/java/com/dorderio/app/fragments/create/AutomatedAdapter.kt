package com.dorderio.app.fragments.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Format
import com.dorderio.flyers.R

/**
 * The automated collections in the home's row of one-click sets ([TemplatesOverview]): each shows
 * its title, with its progress while its designs are being made, and opens the collection.
 */
class AutomatedAdapter(private val overview: TemplatesOverview) : ListAdapter<Format, AutomatedAdapter.ViewHolder>(FormatDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_text_option, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.tvLabel)

        fun bind(format: Format) {
            val title = format.title.ifEmpty { format.name }
            label.text = if (format.isGenerating) "$title (${format.progressPercent}%)" else title
            itemView.setOnClickListener {
                overview.openTemplateCollection(null, format.companyId, format.companyDomain)
            }
        }
    }

    /** Formats are the same collection when their ids are, and show the same while their state is */
    private object FormatDiff : DiffUtil.ItemCallback<Format>() {
        override fun areItemsTheSame(oldItem: Format, newItem: Format): Boolean = oldItem.id == newItem.id && oldItem.key == newItem.key

        override fun areContentsTheSame(oldItem: Format, newItem: Format): Boolean =
            oldItem.title == newItem.title && oldItem.name == newItem.name &&
                oldItem.isGenerating == newItem.isGenerating && oldItem.progressPercent == newItem.progressPercent
    }
}
