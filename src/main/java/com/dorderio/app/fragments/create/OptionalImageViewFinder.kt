/*
 * Each call finds the id in the holder's item view, giving null if it is missing or not an
 * ImageView.
 */
package com.dorderio.app.fragments.create

import android.view.View
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalImageViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> ImageView? by {
    holder.itemView.findViewById<View>(
        id
    ) as? ImageView
}
