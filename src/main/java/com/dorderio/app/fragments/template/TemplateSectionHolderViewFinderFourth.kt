/*
 * Looks up the stored id in the holder's item view each time, keeping no reference between calls.
 */
package com.dorderio.app.fragments.template

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class TemplateSectionHolderViewFinderFourth(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : Function0<View> {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
