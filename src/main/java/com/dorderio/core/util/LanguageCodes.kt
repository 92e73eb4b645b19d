@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import java.util.Locale

/**
 * The language code of this locale in its current ISO 639 form, as the server and the cookies
 * name languages: Java and older Android report Hebrew, Indonesian and Yiddish by their withdrawn
 * codes ("iw", "in", "ji"), which become "he", "id" and "yi". Other codes stay as they are ("en",
 * "de" …).
 */
fun Locale.normalizeLanguage(): String = when (val code = language) {
    "iw" -> "he"
    "in" -> "id"
    "ji" -> "yi"
    else -> code
}

/** The language code of [locale] in its current form; see [Locale.normalizeLanguage]. */
@JvmName("normalizeLanguageOf")
fun normalizeLanguage(locale: Locale): String = locale.normalizeLanguage()
