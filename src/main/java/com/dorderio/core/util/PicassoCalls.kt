package com.dorderio.core.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.RequestHandler
import resources.appContext
import java.io.File
import java.io.IOException

/*
 * Picasso calls of the image loading in lists: the shared instance as a call, requests shown with a
 * progress view or a callback, and video frames.
 */

/** The app's Picasso ([picasso]) */
fun picasso(): Picasso = picasso

/** A request for the image at [url] (a web address or a file path) that loads before the others */
fun loadAsap(url: String?): RequestCreator = loadPath(url, Picasso.Priority.HIGH)

/**
 * Loads [request] into [target] while [progress] shows; then hides the progress and tells
 * [callback] (run with [caller] as receiver) whether the image loaded.
 */
fun <C> intoWithProgress(request: RequestCreator, target: ImageView, progress: View, caller: C, callback: (C.(Boolean) -> Unit)?) {
    progress.visibility = View.VISIBLE
    request.into(target, object : Callback {
        override fun onSuccess() {
            progress.visibility = View.INVISIBLE
            callback?.invoke(caller, true)
        }

        override fun onError(e: Exception?) {
            progress.visibility = View.INVISIBLE
            callback?.invoke(caller, false)
        }
    })
}

/** Loads [request] into [target], then tells [callback] (run with [caller] as receiver) whether the image loaded */
fun <C> intoWithCallback(request: RequestCreator, target: ImageView, caller: C, callback: C.(Boolean) -> Unit) {
    request.into(target, object : Callback {
        override fun onSuccess() = callback(caller, true)

        override fun onError(e: Exception?) = callback(caller, false)
    })
}

/** A request for the frame of the video file at [path] shown [time] milliseconds into it */
fun requestVideoThumbnail(path: String, time: Long = 0L): RequestCreator =
    videoFramePicasso.load(
        Uri.fromFile(File(path)).buildUpon()
            .appendQueryParameter(VideoFrameRequestHandler.TIME, time.toString())
            .fragment(VideoFrameRequestHandler.MARKER)
            .build()
    )

/** A Picasso that also reads the frames of video files ([VideoFrameRequestHandler]) */
private val videoFramePicasso: Picasso by lazy {
    Picasso.Builder(appContext).addRequestHandler(VideoFrameRequestHandler()).build()
}

/**
 * Reads a frame of a video file for Picasso: the requests of [requestVideoThumbnail], whose uri
 * names the file, the time of the frame (ms) and the handler's marker.
 */
private class VideoFrameRequestHandler : RequestHandler() {

    override fun canHandleRequest(data: Request): Boolean =
        data.uri?.fragment == MARKER && data.uri?.path != null

    @Throws(IOException::class)
    override fun load(request: Request, networkPolicy: Int): Result {
        val uri = request.uri
        val time = uri.getQueryParameter(TIME)?.toLongOrNull() ?: 0L
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(uri.path)
            val frame: Bitmap = retriever.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw IOException("No frame at $time ms in ${uri.path}")
            return Result(frame, Picasso.LoadedFrom.DISK)
        } catch (e: RuntimeException) {
            throw IOException("Can't read ${uri.path}", e)
        } finally {
            retriever.release()
        }
    }

    companion object {
        const val TIME = "time"
        const val MARKER = "video-frame"
    }
}
