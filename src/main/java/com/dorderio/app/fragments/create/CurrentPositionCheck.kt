package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.core.base.recycler.ItemViewHolder
import extensions.FragmentArgs

/**
 * Whether the holder is still bound to [position] and the fragment of its recycler can still be updated.
 */
internal fun verifyIsCurrentPosition(position: Int): suspend (ItemViewHolder<TemplatePlaceholder>, String) -> Boolean = { holder, _ ->
    holder.recycler?.fragment?.let { FragmentArgs.isUsable(it) && position == holder.currentPosition } ?: false
}
