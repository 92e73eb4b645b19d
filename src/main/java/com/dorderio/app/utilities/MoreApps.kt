package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.AdItem
import com.dorderio.app.model.Cache
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.gson

/**
 * Loads the ads for the company's other apps (`more_apps` of the remote configuration, fetched
 * when the app has none yet) into [Cache.folders], where the ad lists and the more apps screen
 * take them from, then hands them to [callback] on the main thread: null when the configuration
 * can't be loaded.
 */
fun Context.fetchMoreApps(callback: (List<AdItem>?) -> Unit) {
    scopeOf(this).launchSafely {
        if (Dorderio.config.json == null)
            Dorderio.config.fetch()
        val ads = if (Dorderio.config.json == null) null else {
            val listed = Dorderio.config.optJSONArray("more_apps")?.toString() ?: "[]"
            gson.fromJson<List<AdItem>>(listed, object : TypeToken<List<AdItem>>() {}.type)
        }
        if (ads != null)
            Cache.folders = ads
        callback(ads)
    }
}
