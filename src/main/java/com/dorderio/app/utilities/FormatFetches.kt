package com.dorderio.app.utilities

import android.content.Context

/*
 * The loading of the formats lists (FormatLists.kt) from a screen, under the names it calls them by.
 */

/** Loads the standard sizes configuration for this screen; see [fetchStandardSizes]. */
fun Context.fetchStandardSizes(callback: (Boolean) -> Unit) = fetchStandardSizes(this, callback)

/**
 * Loads the formats of the company [company] (such as the shared "dorderio" catalogue, the extra
 * formats) for this screen; [callback] tells whether it worked. See [fetchFormats].
 */
fun Context.fetchDorderioAccess(company: String, callback: (Boolean) -> Unit) =
    fetchFormats(this, company) { success, _ -> callback(success) }
