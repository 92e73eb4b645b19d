package com.dorderio.app.model

import android.content.Context
import org.json.JSONObject
import resources.appContext

// The design caches of CacheKt.kt with their defaults, under the names the screens call them by.
// A caller that holds no context (a view holder whose screen is gone) updates the caches with the
// application's.

/**
 * [updateProjectInCaches] with its defaults: the cached copies of [project] are replaced and the
 * design update events are posted.
 */
fun updateProjectInCachesWithDefaults(context: Context?, project: Project, skipPageOrder: Boolean = false, toTop: Boolean = false) =
    updateProjectInCaches(context ?: appContext, project, skipPageOrder, toTop)

@JvmName("updateProjectInCachesOf")
fun Context?.updateProjectInCachesWithDefaults(project: Project, skipPageOrder: Boolean = false, toTop: Boolean = false) =
    updateProjectInCachesWithDefaults(this, project, skipPageOrder, toTop)

/**
 * [addProjectToCaches] with its defaults: a new design goes to the top of the signed-in user's
 * cached lists it belongs in (those of [folderId]). With [notify] the design is about to be opened
 * in the editor: it becomes the last edited one and the editor is not sent the update.
 */
@JvmName("addProjectToCachesOf")
fun Context?.addProjectToCachesWithDefaults(project: Project, folderId: Long = project.folderId, notify: Boolean = false, toTop: Boolean = true) =
    addProjectToCaches(this ?: appContext, project, folderId, notify, toTop)

/** Keeps the JSON [result] of the request to [url] (see [String.cacheEndpointResult]). */
fun cacheEndpointResult(url: String, result: JSONObject?) = url.cacheEndpointResult(result)

/** The JSON last kept for the request to [url], or null; see [String.cachedEndpointResult]. */
fun cachedJson(url: String): String? = url.cachedEndpointResult

/** Writes [project] back into the cached design lists it is in; see [updateProjectInCaches]. */
fun Context.updateProject(project: Project) = updateProjectInCaches(this, project)
