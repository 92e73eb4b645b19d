/*
 * Looks up the child view with the given id inside the holder's item view on every call.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class PlaceholderChildViewFinder2(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View by {
    holder.itemView.findViewById(
        id
    )
}
