@file:JvmName("UrlsKt")

package com.dorderio.core.util

/*
 * Telling web addresses from the other paths the app handles (local files, content:// URIs,
 * file: URIs, app schemes such as vnd.youtube:).
 */

/** Whether this text is a web address: an http or https URL (in any letter case). */
val String.isUrl: Boolean
    @JvmName("isUrlValue") get() = startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)

/** Whether this text is a web address; see [isUrl]. */
fun String.isUrl(): Boolean = isUrl

/** Whether [text] is a web address (an http or https URL); false for null. */
@JvmName("isUrlText")
fun isUrl(text: String?): Boolean = text?.isUrl == true
