package com.dorderio.core.util

import com.google.gson.Gson

/** The data of this object alone, as JSON (its fields, without what it links to at run time) */
fun Any.copyOnlyData(): String = Gson().toJson(this)

/**
 * A content type as a sentence names it: its words in lower case ("Vector" gives "vector",
 * "stock_photo" gives "stock photo").
 */
fun String.toContentDescription(): String =
    split('_', '-').filter { it.isNotEmpty() }.joinToString(" ").lowercase()
