package com.dorderio.app.fragments.create

import java.text.Normalizer
import java.util.Locale

/**
 * Whether this text matches the search [query]: it contains it, ignoring case and accents (so
 * "cafe" matches "Café"). An empty query matches every text.
 */
fun String.matches(query: String): Boolean =
    searchForm(this).contains(searchForm(query))

/** [text] in the form searched in: lower case, without accents */
private fun searchForm(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
