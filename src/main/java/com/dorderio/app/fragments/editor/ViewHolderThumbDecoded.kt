/*
 * A main-thread step after thumbnail decoding: it shows the saved file when a bitmap exists and
 * the file is present, and otherwise marks thumbUrl as failed and shows the placeholder.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.File

internal class ViewHolderThumbDecoded(
        private val bitmap: Bitmap?,
        private val position: Int,
        private val item: EditorElement,
        private val thumbFile: File
) : (Layers.ViewHolder) -> Unit {
    override fun invoke(holder: Layers.ViewHolder) {
        // Does nothing if the holder now shows another position.
        if (position == holder.bindingAdapterPosition) {
            // A null bitmap or a missing file, such as after a failed write, falls back to the
            // placeholder.
            if (bitmap != null && thumbFile.exists()) {
                holder.showThumbnail(position, item, thumbFile)
            } else {
                item.thumbUrl = "failed"

                holder.showImagePlaceholder(position, item)
            }
        }
    }
}
