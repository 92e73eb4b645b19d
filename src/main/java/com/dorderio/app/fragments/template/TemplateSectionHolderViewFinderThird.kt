/*
 * Finds the view for the stored id inside the holder's item view whenever it is invoked.
 */
package com.dorderio.app.fragments.template

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class TemplateSectionHolderViewFinderThird(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : Function0<View> {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
