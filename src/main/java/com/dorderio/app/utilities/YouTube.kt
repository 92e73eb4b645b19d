package com.dorderio.app.utilities

import android.net.Uri

/** The hosts a YouTube link is served from. */
private val youtubeHosts = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be", "www.youtu.be", "youtube-nocookie.com", "www.youtube-nocookie.com")

/** A YouTube video id: 11 letters, digits, '-' or '_'. */
private val videoIdPattern = Regex("[A-Za-z0-9_-]{11}")

/**
 * The id of the YouTube video [url] links to (`youtu.be/<id>`, `youtube.com/watch?v=<id>`,
 * `/embed/<id>`, `/shorts/<id>`, `/v/<id>`), with or without a scheme; null when [url] is no link
 * to a YouTube video.
 */
fun youtubeVideoId(url: String?): String? {
    if (url.isNullOrBlank())
        return null
    val uri = Uri.parse(if ("://" in url) url else "https://$url")
    val host = uri.host?.lowercase() ?: return null
    if (host !in youtubeHosts)
        return null
    val segments = uri.pathSegments
    val candidate = when {
        host.endsWith("youtu.be") -> segments.firstOrNull()
        segments.firstOrNull() == "watch" -> uri.getQueryParameter("v")
        segments.size >= 2 && segments[0] in setOf("embed", "shorts", "v", "live") -> segments[1]
        else -> uri.getQueryParameter("v")
    }
    return candidate?.takeIf { videoIdPattern.matches(it) }
}
