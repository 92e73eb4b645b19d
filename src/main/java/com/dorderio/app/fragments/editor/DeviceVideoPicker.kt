/*
 * Queries the device's videos from MediaStore into Media items that the inherited picker lists.
 * Rows get a layout and holder by view type: the superclass handles header, footer and any
 * negative type, the PLAYING type gets an inline VideoView, and every other row gets a thumbnail.
 * Each holder hands its binding to a separate bind object that it builds and calls at once,
 * passing itself, the item and the position.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.lacksPermission
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.os.Bundle

/**
 * Lists the device's videos (MediaStore) as thumbnails; the play button of a row plays that video
 * in place, one at a time, and tapping a row picks it.
 */
class DeviceVideoPicker : DevicePlayableMediaPicker() {

    override val screen = Screen.DEVICE_VIDEO_PICKER

    /**
     * A non-empty searchString means the list is filtered, so "no results" fits; otherwise the
     * device simply has no videos.
     */
    override val emptyMessageResId: Int
        get() = if (searchString.isEmpty()) R.string.you_dont_seem_to_have_any_videos_on_your_device else R.string.no_results

    override val noPermissionMessageResId = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        videoPicker.videoList.gallery.set(recyclerView)
    }

    /**
     * Stops the playing row's video; a row leaving the window ([isDetaching]) stops too.
     */
    override fun shouldStopPlayback(v: View, isDetaching: Boolean): Boolean {
        // A row without a videoView, such as a thumbnail row, returns false, and isDetaching does
        // not change the outcome here.
        val videoView = v.findViewById<VideoView>(R.id.videoView) ?: return false
        videoView.stopPlayback()
        return true
    }

    override fun loadMediaItems(context: Activity): List<Media>? {
        // Without the permission nothing is queried
        if (context.lacksPermission(READ_EXTERNAL_STORAGE))
            return null

        val videos = mutableListOf<Media>()
        val projection = arrayOf(
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.WIDTH,
            MediaStore.Video.VideoColumns.HEIGHT,
            MediaStore.Video.VideoColumns.DURATION
        )

        // Rows come in ascending _ID order and each goes to the top, so the newest comes first
        context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.VideoColumns._ID)?.use { cursor ->
            while (cursor.moveToNext()) {
                // A row that fails to read is logged and skipped, so one bad row does not end the
                // listing.
                try {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID))
                    // A null DATA column becomes the empty path instead of a null value.
                    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)) ?: ""
                    val taken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN))
                    val width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH))
                    val height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT))

                    val video = Media(Media.typeAsset).apply {
                        assetId = id.toString()
                        // A DATE_TAKEN of 0 or less falls back to the current time.
                        epochDate = taken.takeIf { it > 0L } ?: System.currentTimeMillis()
                        // The file path serves as mediaId, url and fileUrl alike.
                        mediaId = path
                        url = path
                        fileUrl = path
                        size = Size(width, height)
                    }

                    // Duplicates, as Media's equality defines them, are added only once.
                    if (video !in videos)
                        // Inserting at index 0 reverses the cursor order: ids 3, 7, 9 end up as 9,
                        // 7, 3.
                        videos.add(0, video)
                } catch (e: Throwable) {
                    Logger.logThrowable(5, e)
                }
            }
            Logger.log("videos fetched: " + videos.size)
        }

        // Null is returned only when the permission is missing; a null cursor or no rows gives an
        // empty list.
        return videos
    }

    override fun getItemLayout(viewType: Int): Int = when (viewType) {
        Recycler.VIEW_TYPE_HEADER, Recycler.VIEW_TYPE_FOOTER -> super.getItemLayout(viewType)
        PLAYING -> R.layout.item_video_playing
        else -> R.layout.item_video
    }

    override fun onCreateViewHolder(root: View, viewType: Int): RecyclerViewHolder<Media> = when {
        viewType < 0 -> super.onCreateViewHolder(root, viewType)
        viewType == PLAYING -> PlayingVideoViewHolder(root)
        else -> VideoViewHolder(root)
    }

    /** The row of the video playing: the video itself, sized to the cell */
    inner class PlayingVideoViewHolder(view: View) : ProgressViewHolder(view) {
        /**
         * Exposes the outer picker to code outside this holder, such as the bind object this
         * holder is passed to.
         */
        val picker: DeviceVideoPicker
            get() = this@DeviceVideoPicker

        val videoView: VideoView = view.findViewById(R.id.videoView)

        /**
         * Stops the video and shows the progress bar again, returning the row to its loading look.
         */
        override fun resetProgress() {
            videoView.stopPlayback()
            progressBar.visibility = View.VISIBLE
        }

        override fun bind(position: Int, item: Media) {
            // The progress bar is shown before the bind object runs, so the row starts in its
            // loading look.
            progressBar.visibility = View.VISIBLE
            // Builds the binding for this row and invokes it immediately.
            PlayingVideoViewHolderBind(this, item, position)()
        }
    }

    /** The row of a video not playing: its thumbnail and play button */
    inner class VideoViewHolder(view: View) : PlayableMediaViewHolder(view) {
        val picker: DeviceVideoPicker
            get() = this@DeviceVideoPicker

        val thumbnail: ImageView = view.findViewById(R.id.ivThumbnail)

        override fun bind(position: Int, item: Media) {
            // Builds the binding for this thumbnail row and invokes it immediately.
            VideoViewHolderBind(this, item, position)()
        }
    }

    companion object {
        /** The view type of the playing row ([DevicePlayableMediaPicker.getItemViewType]) */
        private const val PLAYING = 1
    }
}
