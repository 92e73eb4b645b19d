/*
 * Binds the row of the video that is currently playing; instances are invoked as plain functions.
 * It sizes the VideoView to fit the item inside a recycler cell with 4dp padding, points it at the
 * item's file, and attaches a prepared listener that keeps a reference back to this bind.
 */
package com.dorderio.app.fragments.editor

import android.view.ViewGroup
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.calcAspectFitSizeInsideRecyclerItem
import resources.dp
import androidx.core.net.toUri
import java.io.File

class PlayingVideoViewHolderBind(
    val holder: DeviceVideoPicker.PlayingVideoViewHolder,
    val item: Media,
    val position: Int
) : () -> Unit {
    override fun invoke() {
        val imageSize = holder.picker.calcAspectFitSizeInsideRecyclerItem(item.size, padding = dp(4))

        // Both dimensions test only imageSize.width, so a zero width makes the view wrap its
        // content both ways.
        holder.videoView.layoutParams.width = if (imageSize.width > 0) imageSize.width.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.videoView.layoutParams.height = if (imageSize.width > 0) imageSize.height.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.videoView.requestLayout()

        holder.videoView.apply {
            // fileUrl is treated as a plain path, and a null value throws here.
            setVideoURI(File(item.fileUrl!!).toUri())
            setOnPreparedListener(PlayingVideoPreparedListener(this@PlayingVideoViewHolderBind))
        }
    }
}
