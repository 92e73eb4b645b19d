/*
 * Binds a video thumbnail row; instances are invoked as plain functions. When the item's size is
 * known it presets the thumbnail height, so the row has room before loading, then asks the holder
 * to load the file. The scale callback fits the result inside the cell with 4dp padding, and the
 * completion callback restores wrap-content height.
 */
package com.dorderio.app.fragments.editor

import android.view.ViewGroup
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.calcAspectFitSizeInsideRecyclerItem
import com.dorderio.core.util.scaleInsideRecyclerItem
import resources.dp

class VideoViewHolderBind(
    val holder: DeviceVideoPicker.VideoViewHolder,
    val item: Media,
    val position: Int
) : () -> Unit {

    override fun invoke() {
        // With a positive width and height, the height comes from the aspect-fit size; otherwise
        // it wraps until the image arrives.
        holder.thumbnail.layoutParams.height =
            if (item.size.width > 0 && item.size.height > 0)
                holder.picker.calcAspectFitSizeInsideRecyclerItem(item.size,
                    padding = dp(4)
                ).height.toInt()
            else
                ViewGroup.LayoutParams.WRAP_CONTENT
        // Asks the whole list, not just this row, to lay out again.
        holder.picker.recyclerView.requestLayout()

        holder.loadPath(
            item.fileUrl!!,
            holder.thumbnail,
            0L,
            null,
            holder,
            { it.scaleInsideRecyclerItem(this, padding = dp(4)) },
            { success ->
                // Let the loaded thumbnail take its natural height if the holder still shows this item
                if (success && this@VideoViewHolderBind.position == itemPosition) {
                    thumbnail.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    thumbnail.requestLayout()
                }
            }
        )
    }
}
