package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Cache

/**
 * Loads the data every design screen needs: the formats of the company the user works in
 * ([fetchCompanyDefault]), then the shared catalogue and the standard sizes
 * ([getBrandingAndSets]). [callback] hears whether all of it was loaded.
 */
fun Context?.getMetadata(callback: (Boolean) -> Unit) {
    val context = this
    context.fetchCompanyDefault { formatsLoaded ->
        getBrandingAndSets(context) { rest -> callback(formatsLoaded && rest) }
    }
}

/**
 * Loads the shared ("dorderio") format catalogue, unless it is loaded, and the standard sizes with
 * their template sets ([fetchStandardSizes]). [callback] hears whether both were loaded.
 */
fun getBrandingAndSets(context: Context?, callback: (Boolean) -> Unit) {
    fun loadSets(catalogueLoaded: Boolean) =
        fetchStandardSizes(context) { setsLoaded -> callback(catalogueLoaded && setsLoaded) }

    if (Cache.moreFormats.isNotEmpty())
        loadSets(true)
    else
        fetchFormats(context, "dorderio") { success, _ -> loadSets(success) }
}
