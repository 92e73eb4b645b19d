/*
 * Each call searches the holder's item view for the given id and returns what it finds.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View by {
    holder.itemView.findViewById(
        id
    )
}
