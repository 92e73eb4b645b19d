package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import kotlinx.coroutines.runBlocking

/**
 * Loads the industries (in English, as the sign-in preloads them) when they are not there yet,
 * which also lists them in the cache ([Cache.userCategories], [Cache.companyCategories]). Blocks
 * until the request ends, so it runs off the main thread; when the request fails the cached
 * categories stay as they were.
 */
fun Activity.loadBusinessCategories() {
    runBlocking { Dorderio.repository.loadIndustries("en") }
}

/** [loadBusinessCategories] for [activity] */
fun ensureCategoriesLoaded(activity: Activity) = activity.loadBusinessCategories()
