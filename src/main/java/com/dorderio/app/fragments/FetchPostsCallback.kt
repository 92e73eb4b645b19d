/*
 * Receives the fetched scheduled posts, stores them in Cache and redraws the schedule, then
 * reports success or failure to the optional callback. onLoaded runs on both paths.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.model.Design
import sorting.PostComparator

class FetchPostsCallback(private val schedule: Schedule, private val callback: ((Boolean) -> Unit)?) : (Set<Design>?) -> Unit {

    override fun invoke(posts: Set<Design>?) {
        if (posts != null) {
            val cachedPosts = posts.toMutableList()
            Cache.brandKitBrands = cachedPosts
            // PostComparator sorts only when there are at least two posts, and the sort runs after
            // the list is assigned to Cache.
            if (cachedPosts.size > 1)
                cachedPosts.sortWith(PostComparator())
            schedule.refresh()
            schedule.updateFooter()
            callback?.invoke(true)
        } else {
            schedule.toastCheckConnectionOrErrorDefault()
            callback?.invoke(false)
        }

        schedule.onLoaded()
    }
}
