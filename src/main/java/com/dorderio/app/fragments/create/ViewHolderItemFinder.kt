/*
 * Each call looks up the view with this id inside the holder's itemView, with no caching.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView

private class ViewHolderItemFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) :
  () -> View {
  override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
