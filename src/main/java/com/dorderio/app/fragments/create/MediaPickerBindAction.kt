/*
 * Binds one Media item into a picker row and runs when invoked. It first fixes the image view's
 * height from a fitted size, then takes one of two routes: SVG files are decoded off the main
 * thread, and any other file is loaded by URL through the holder's image loader. Each UI change
 * first checks that the holder still shows the position captured at construction, so a recycled
 * row never receives a stale image. When the image of a just-created item fails to load, the URL
 * is pinged and the load is retried once.
 */
package com.dorderio.app.fragments.create

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.Licenseable as Versions
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.loadSvgPicture
import com.dorderio.app.utilities.ping
import com.dorderio.core.util.decorate
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.runAsync
import com.pixplicity.sharp.Sharp
import resources.dp as dpToPx
import extensions.isActive
import org.jetbrains.anko.uiThread as onUiThread
import vector.SvgViews
import java.io.File
import java.net.URL
import com.dorderio.app.fragments.create.MediaPickerFragment as MediaPicker

@SuppressLint("CheckResult")
class MediaPickerBindAction(
    private val holder: MediaPicker.ViewHolder,
    private val item: Media,
    val position: Int
) : () -> Unit {
    override fun invoke() {
        val bestVersion = item.getBestThumbVersion(holder.mediaPicker.thumbVersionType, true)

        // A fitted size is computed only when a best thumbnail version exists or the item has
        // positive width and height. For example, a 0x0 item with no version gives null here, and
        // the row then falls back to WRAP_CONTENT.
        val aspectFitSize = if (bestVersion != null || (item.size.width > 0f && item.size.height > 0f)) {
            holder.mediaPicker.fitSize(
                maxWidth = dpToPx(4),
                size = (bestVersion?.size ?: item.size)
            )
        } else null

        // The height is reserved before the image arrives, so the row already takes its expected
        // height while loading.
        holder.ivImage.layoutParams.height =
            aspectFitSize?.height?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT
        holder.mediaPicker.recyclerView.requestLayout()

        if (item.confirmedExtension == "svg") {
            runAsync(holder) {
                val svg = loadSvgPicture(Sharp.loadFile(File(item.fileUrl ?: "")))

                onUiThread {
                    // The decoded picture is applied only if the fragment is still active and the
                    // recycled holder still shows this position.
                    if (it.recycler?.fragment?.isActive() == true && position == it.currentPosition) {
                        it.recycler?.onRecycled(it.ivImage)
                        SvgViews.prepare(it.ivImage)
                        // The reserved height is released so the SVG drawable decides the row
                        // height.
                        it.ivImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        it.ivImage.setImageDrawable(svg?.drawable())
                    }
                }
            }
        } else {
            holder.ivImage.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Online photos use their thumbnail URL, and strings already starting with "file:" are
            // normalised through URL. A plain local path is converted with File.toURI, so
            // "/sdcard/a.png" becomes "file:/sdcard/a.png".
            val url = when {
                item.isOnlinePhoto -> item.thumbUrl
                item.fileUrl?.startsWith("file:") == true -> URL(item.fileUrl!!).toString()
                item.fileUrl != null -> File(item.fileUrl!!).toURI().toURL().toString()
                else -> null
            }

            loadImage(holder, url, bestVersion, aspectFitSize, true)
        }
    }

    /**
     * pingOnFailure is true on the first attempt and false on the retry, so each bind makes at
     * most one ping-and-reload cycle.
     */
    private fun loadImage(
        viewHolder: MediaPicker.ViewHolder,
        url: String?,
        bestVersion: Versions.LicenseableVersion?,
        aspectFitSize: Size?,
        pingOnFailure: Boolean
    ) {
        viewHolder.loadImageInto(
            url,
            viewHolder.ivImage,
            owner = viewHolder,
            onImageRequest = { r ->
                if (bestVersion != null && aspectFitSize != null) {
                    // The request is resized and cropped to the fitted size anchored top-start,
                    // but only when both a best version and a fitted size exist. Otherwise the
                    // request gets 4dp corners instead.
                    r.resizeTo(aspectFitSize.width, aspectFitSize.height).centerCrop(
                        Gravity.TOP or Gravity.START)
                } else {
                    r.decorate(this, corners = dpToPx(4))
                }
            }
        ) { imageLoaded ->
            val item = this@MediaPickerBindAction.item
            if (imageLoaded) {
                // The fixed height is released only if the holder has not been rebound to another
                // position meanwhile.
                if (this@MediaPickerBindAction.position == currentPosition) {
                    ivImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    ivImage.requestLayout()
                }

                // Items without versions learn their size from the loaded drawable. Later binds
                // then see positive dimensions and take the fitted-size route in invoke.
                if (item.versions == null || item.versions!!.isEmpty()) {
                    item.size.width = ivImage.drawable.intrinsicWidth.toFloat()
                    item.size.height = ivImage.drawable.intrinsicHeight.toFloat()
                }
            } else if (pingOnFailure) {
                // A newly created file may not be available yet, so ping its URL and retry loading
                if (url != null && item.justCreated && this@MediaPickerBindAction.position == currentPosition)
                    // Both new-item flags are cleared whatever the ping result, so this item is
                    // never pinged again. The reload happens only if the ping reported success and
                    // the row is still unchanged.
                    ping(
                        url,
                        this,
                        exitCondition = {
                            recycler?.fragment?.isActive() == true &&
                                this@MediaPickerBindAction.position == currentPosition
                        },
                        exitAction = { loaded ->
                            item.justCreated = false
                            item.asset?.isNew = false

                            if (this@MediaPickerBindAction.position == currentPosition && loaded)
                                loadImage(
                                    this,
                                    url,
                                    bestVersion,
                                    aspectFitSize,
                                    pingOnFailure = false
                                )
                        }
                    )
            }
        }
    }
}
