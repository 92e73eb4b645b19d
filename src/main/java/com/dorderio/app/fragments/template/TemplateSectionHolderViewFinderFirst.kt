/*
 * Looks up the view with the given id in the holder's item view again on every call.
 */
package com.dorderio.app.fragments.template

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class TemplateSectionHolderViewFinderFirst(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : Function0<View> {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
