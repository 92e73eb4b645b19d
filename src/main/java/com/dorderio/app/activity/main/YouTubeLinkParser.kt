package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.youtubeVideoId as extractYouTubeVideoId
import com.dorderio.flyers.R
import analytics.Analytics

/**
 * Returns null when the url holds a video id, otherwise the string resource of the error.
 */
object YouTubeLinkParser : (String) -> Int? {
    override fun invoke(url: String): Int? {
        val id = extractYouTubeVideoId(url)

        return if (id != null) {
            val flow = MediaPickingFlow.EDITOR_VIDEO
            val media = Media(Media.typeYouTubeVideo).apply {
                this.url = url
                // The thumbnail is YouTube's medium-quality still for the extracted id.
                this.thumbUrl = "https://img.youtube.com/vi/$id/mqdefault.jpg"
                this.assetId = id
                this.mediaId = id
            }

            val command = "cmdMediaSelected"
            // Progress events are not logged
            if (command != "cmdPhotoUploadProgressUpdate" && command != "cmdPdfConvertProgress"
                && command != "cmdPdfImportProgress"
            )
                Analytics.log("Creating event, probably about to post: $command", "#FF5733")

            null
        } else R.string.not_a_valid_youtube_video_link
    }
}
