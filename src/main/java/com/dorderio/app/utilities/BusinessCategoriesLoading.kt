package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import kotlinx.coroutines.runBlocking

/**
 * Loads the industries (in English, as the sign-in preloads them) into the cache when they are not
 * there yet: the top-level ones become [Cache.userCategories], all of them, each before its
 * children, [Cache.companyCategories]. Blocks until the request ends, so it runs off the main
 * thread; when the request fails the cached categories stay as they were.
 */
fun Activity.loadBusinessCategories() {
    runBlocking { Dorderio.repository.loadIndustries("en") }

    val industries = Cache.industries ?: return

    synchronized(Cache) {
        if (Cache.userCategories == industries)
            return

        industries.forEach { it.prepare() }
        Cache.userCategories = industries.toMutableList()
        Cache.companyCategories.clear()
        BusinessCategoryCollector(industries)
    }
}

/** [loadBusinessCategories] for [activity] */
fun ensureCategoriesLoaded(activity: Activity) = activity.loadBusinessCategories()
