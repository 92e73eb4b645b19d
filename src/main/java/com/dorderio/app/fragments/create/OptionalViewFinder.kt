/*
 * Each call finds the id in the holder's item view; the result is null when it is absent.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View? by {
    holder.itemView.findViewById(
        id
    )
}
