/*
 * Checks a pasted YouTube link. If a video id can be extracted, it posts a media-selected event
 * for the editor's video picking flow and returns null. Otherwise it returns the string resource
 * id of the invalid-link message.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.youtubeVideoId as extractYouTubeVideoId
import com.dorderio.flyers.R

object YouTubeLinkParser : (String) -> Int? {
    override fun invoke(url: String): Int? {
        val id = extractYouTubeVideoId(url)

        return if (id != null) {
            val flow = MediaPickingFlow.EDITOR_VIDEO
            val media = Media(Media.typeYouTubeVideo).apply {
                this.url = url
                // The thumbnail comes from YouTube's image host by video id, and the same id
                // serves as both asset id and media id.
                this.thumbUrl = "https://img.youtube.com/vi/$id/mqdefault.jpg"
                this.assetId = id
                this.mediaId = id
            }

            Event("cmdMediaSelected", media = media, pickingFlow = flow).post()

            null
        } else R.string.not_a_valid_youtube_video_link
    }
}
