package com.dorderio.core.base

import java.util.Locale

/** Names things for reports and analytics by a stable key. */
object Identifiable {
    /**
     * The key of [item]: an enum constant's name in lower case ("split_pdf"), else the item's text;
     * "" for none.
     */
    fun key(item: Any?): String = when (item) {
        null -> ""
        is Enum<*> -> item.name.lowercase(Locale.US)
        else -> item.toString()
    }
}
