package com.dorderio.app.fragments.create

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.reformatUploadedUrl
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.isUrl
import logging.logException
import okhttp3.Request
import org.jetbrains.anko.uiThread
import java.util.Collections
import java.util.WeakHashMap

/*
 * The renditions of the image a template placeholder is filled with: a file uploaded to the server
 * is kept at several sizes ("/thumb/", "/mobile/", "/tab/", "/web/", "/largeweb/", "/original/",
 * see reformatUploadedUrl), so the placeholder rows can show the one that suits their cell.
 */

/** The sizes an uploaded file is kept at, as their names in its address. */
private val uploadSizes = listOf("thumb", "mobile", "tab", "web", "largeweb", "original")

/** The media with renditions fetched for each placeholder ([fetchVersions]); kept while the placeholder is. */
private val versionedMediaByPlaceholder: MutableMap<TemplatePlaceholder, Media> = Collections.synchronizedMap(WeakHashMap())

/**
 * The image this placeholder is filled with, with the renditions [fetchVersions] found for it;
 * null before they are fetched, or once the placeholder holds another value.
 */
fun TemplatePlaceholder.versionedMedia(): Media? =
    versionedMediaByPlaceholder[this]?.takeIf { it.url != null && it.url == value }

/**
 * Finds, in the background, the renditions the server keeps of the image this placeholder holds
 * (its [TemplatePlaceholder.value]) and their sizes, then tells [done] on the main thread whether
 * any was found, with the media that carries them ([versionedMedia] answers it from then on).
 * Addresses in [justCreatedUrls] may not be served yet, so they are asked for a few times, a
 * second apart. A value that is no URL, or changes meanwhile, gives false and null.
 */
fun TemplatePlaceholder.fetchVersions(activity: Activity, justCreatedUrls: Set<String>, done: (Boolean, Media?) -> Unit) {
    val source = value?.takeIf { it.isUrl }
    if (source == null) {
        done(false, null)
        return
    }
    val placeholder = this
    activity.doAsync {
        val candidates = uploadSizes.map { it to source.reformatUploadedUrl("/$it/") }
            .takeIf { sized -> sized.any { it.second != source } }
            ?.distinctBy { it.second }
            ?: listOf("original" to source)

        val versions = candidates.mapNotNull { (key, candidate) ->
            val attempts = if (source in justCreatedUrls || candidate in justCreatedUrls) 5 else 1
            readImageSize(candidate, attempts)?.let { (width, height) ->
                Licenseable.LicenseableVersion(key, candidate, width.toFloat(), height.toFloat())
            }
        }.sortedBy { it.width * it.height }

        uiThread {
            if (versions.isEmpty() || placeholder.value != source) {
                done(false, null)
                return@uiThread
            }
            val media = Media(Media.typeOnlineUrl).apply {
                url = source
                this.versions = versions.toMutableList()
                size = versions.last().size
                thumbUrl = getBestThumbVersion(false)?.url
            }
            versionedMediaByPlaceholder[placeholder] = media
            done(true, media)
        }
    }
}

/**
 * The width and height of the image at [url], read from its header only; null when it can't be
 * loaded in [attempts] tries a second apart, or isn't an image.
 */
private fun readImageSize(url: String, attempts: Int): Pair<Int, Int>? {
    for (attempt in 1..attempts.coerceAtLeast(1)) {
        try {
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    response.body?.byteStream()?.use { BitmapFactory.decodeStream(it, null, options) }
                    return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
                }
            }
        } catch (t: Throwable) {
            if (attempt == attempts) logException(t)
        }
        if (attempt < attempts) SystemClock.sleep(1000L)
    }
    return null
}
