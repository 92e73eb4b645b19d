/*
 * On each call, finds the view with the given id inside the holder's item view.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class HolderViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View by { holder.itemView.findViewById<View>(id) }
