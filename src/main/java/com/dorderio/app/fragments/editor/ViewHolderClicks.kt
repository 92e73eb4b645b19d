package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.core.base.recycler.RecyclerViewHolder

/** A tap on [view] of the row runs [action] with the row's position ([RecyclerViewHolder.setClickAction]) */
fun RecyclerViewHolder<*>.onClick(view: View, action: (position: Int) -> Unit) = setClickAction(view, action)
