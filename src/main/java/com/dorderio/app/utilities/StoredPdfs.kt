@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import com.dorderio.core.util.isUrl
import com.google.gson.reflect.TypeToken
import common.getObject
import common.putObject
import logging.logException
import java.io.File

/** What is stored for a PDF kept in the app, by the path of its file (see Project.create). */
private val PDF_PATH_KEYS = listOf(
    "prefsKeyNameForUrl_", "prefsKeyPdfFormatForPath_", "prefsKeyPdfBleedForPath_", "prefsKeyPdfSlugForPath_",
    "prefsKeyPdfPasswordForPath_", "prefsKeyPdfFolderIdForPath_", "prefsKeyOriginalPathForPath_", "prefsKeyUrlForPath_"
)

/**
 * Forgets the PDF [item] (its URL or the path of its file) that the user kept in the app: it leaves
 * the list of PDFs, its file is deleted, and so is what was stored for it (its name, format, bleed,
 * slug, password, folder and original file) and the work done on it (see [clearPdfData]).
 */
fun removeStoredPdf(item: String) {
    val prefs = userPrefs()
    val url = if (item.isUrl) item else prefs.getString("prefsKeyUrlForPath_$item", null)
    val path = if (item.isUrl) prefs.getString("prefsKeyPdfFilePathForUrl_$item", null) else item

    clearPdfData(item)

    val urls = prefs.getObject("prefsKeyPdfUrls", object : TypeToken<MutableList<String>>() {})
    urls.removeAll { it == item || it == url || it == path }

    prefs.edit().apply {
        putObject("prefsKeyPdfUrls", urls, object : TypeToken<MutableList<String>>() {})
        if (url != null) {
            remove("prefsKeyPdfFilePathForUrl_$url")
            remove("prefsKeyNameForUrl_$url")
        }
        if (path != null)
            PDF_PATH_KEYS.forEach { remove(it + path) }
    }.commit()

    if (path != null) {
        try {
            File(path).delete()
        } catch (e: Throwable) {
            logException(6, e)
        }
    }
}
