/*
 * Each call searches the holder's item view for the view with the stored id.
 */
package com.dorderio.app.fragments.template

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class TemplateSectionHolderViewFinderSecond(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : Function0<View> {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
