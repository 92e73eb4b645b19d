package com.dorderio.app.model

import com.dorderio.core.base.RecyclerConfig

/**
 * The stamp of the data a list caches under [key] (a data key, such as
 * "Folder_USER_PROJECTS_42_7_1234"): when it was last fetched from the server, as the lists read
 * it ([RecyclerConfig.DataHandler]). A stamp of 0 makes the next list showing the data fetch it
 * again.
 */
class CacheEntry(val key: String) {

    /** When the data was last fetched, in milliseconds since 1970; 0 when never (or to be fetched again). */
    val time: Long
        get() = RecyclerConfig.dataHandler?.getDataAge(key) ?: 0L

    /** Stamps the data with [time]; see [CacheEntry.time]. */
    fun setTime(time: Long) {
        RecyclerConfig.dataHandler?.setDataAge(key, time)
    }

    /** Stamps the data with [time]; see [CacheEntry.time]. */
    fun set(time: Long) = setTime(time)

    /** Stamps the data with [time]; see [CacheEntry.time]. */
    fun update(time: Long) = setTime(time)
}

/** The stamp of the data cached under [key]; see [CacheEntry]. */
fun cacheEntry(key: String): CacheEntry = CacheEntry(key)
