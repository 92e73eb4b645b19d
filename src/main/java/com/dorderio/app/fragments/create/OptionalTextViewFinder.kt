/*
 * Each call finds the id in the holder's item view, giving null if it is missing or not a
 * TextView.
 */
package com.dorderio.app.fragments.create

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalTextViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> TextView? by {
    holder.itemView.findViewById<View>(
        id
    ) as? TextView
}
