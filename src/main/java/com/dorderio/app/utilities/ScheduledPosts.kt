package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Design
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import org.json.JSONArray
import org.json.JSONObject

// The user's scheduled social posts: the server keeps one post per page, network target and time
// ("schedulepost"); the app shows one per page and text, with all its targets and times (Design).

/**
 * Fetches the scheduled posts the [queries] select ("design_id=…", "project_id=…"; all of them
 * when there are none) and gives them to [callback], null when the fetch failed. With [partial]
 * the posts fetched replace only those of the same designs in Cache.brandKitBrands, the cached
 * posts; otherwise the callback decides what is cached.
 */
fun fetchScheduledPosts(context: Context?, partial: Boolean, queries: Array<String>, callback: (Set<Design>?) -> Unit) {
    val query = queries.filter { it.isNotEmpty() }.joinToString("&")
    FirestarterK<JSONArray>(context, if (query.isEmpty()) "schedulepost" else "schedulepost?$query") { response ->
        val array = response.data as? JSONArray
        if (!response.success || array == null) {
            callback(null)
            return@FirestarterK
        }

        // The posts' targets are the user's accounts (Cache.accounts), read first when they aren't yet
        scopeOf(context).launchSafely {
            if (Cache.socialTargets == null)
                Cache.loadSocialTargets()
            val posts = mergeScheduledPosts((0 until array.length()).mapNotNull { array.optJSONObject(it) })

            if (partial) {
                val fetchedPages = posts.map { it.projectId to it.id }.toSet()
                Cache.brandKitBrands?.let { cached ->
                    Cache.brandKitBrands = cached.filter { (it.projectId to it.id) !in fetchedPages } + posts
                }
            }

            callback(posts)
        }
    }
}

/**
 * [fetchScheduledPosts] for one [query]; [callback] gets the posts (null when the fetch failed),
 * whether the fetch was [partial] and the query.
 */
fun fetchScheduledPosts(context: Context?, partial: Boolean, query: String, callback: (Set<Design>?, Boolean, String) -> Unit) =
    fetchScheduledPosts(context, partial, arrayOf(query)) { posts -> callback(posts, partial, query) }

/**
 * One post per page and text out of the server's posts (one per target and time): the posts of
 * the same page with the same text, caption and link become one, with all their targets, times and
 * boards. A post's target is the user's account of its network and id ([Cache.accounts]) when it is
 * there. Posts that can't be read are left out.
 */
fun mergeScheduledPosts(json: List<JSONObject>): Set<Design> {
    val parser = ScheduledPostParser(Cache.accounts())
    return json.mapNotNull(parser)
        .groupBy { listOf(it.projectId, it.id, it.text, it.caption, it.link, it.posted, it.postedTwice) }
        .values
        .map { group ->
            val first = group.first()
            if (group.size == 1) first else Design(
                postIds = group.fold(mutableMapOf()) { ids, post -> ids.apply { putAll(post.postIds) } },
                socialTargets = group.flatMapTo(mutableSetOf()) { it.socialTargets },
                scheduledDates = group.flatMapTo(mutableSetOf()) { it.scheduledDates },
                boards = group.flatMapTo(mutableSetOf()) { it.boards },
                link = first.link,
                caption = first.caption,
                text = first.text,
                lastModifiedAt = group.maxOf { it.lastModifiedAt },
                graphicFullUrl = group.maxByOrNull { it.lastModifiedAt }?.graphicFullUrl ?: first.graphicFullUrl,
                projectId = first.projectId,
                id = first.id,
                pageSize = first.pageSize,
                posted = first.posted,
                postedTwice = first.postedTwice
            )
        }
        .toSet()
}
