/*
 * Returns one folder by id from the company's cached project-folder list, fetching the root
 * folder's children from the API only when the cache lacks it. The JSON array is parsed with gson.
 * A duplicate-key syntax error leads to a retry through a generic structure and fallbackGson, and
 * other failures are reported and yield null. A 204 status with nothing parsed becomes an empty
 * list, which then replaces the cache entry. An empty per-folder entry is always stored before the
 * lookup.
 */
package com.dorderio.app.utilities

import logging.Logger2 as AppLog
import config.ConfigLoader as Defaults
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder as Folder
import common.ScreenId as ScreenKeys
import com.dorderio.core.base.gson as fallbackGson
import com.dorderio.core.base.gson
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.serialized as toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.concurrent.CancellationException

import org.json.JSONArray
import com.dorderio.app.utilities.activeCompanyIdString as companyId

suspend fun updateFolders(folderId: Long): Folder? {
    val screen = Screen.PROJECT_FOLDERS
    // The key joins the screen name and the company id, so company 7 gives the screen name
    // followed by "_7".
    val cacheKey = "${ScreenKeys.nameOf(screen)}_${companyId()}"
    Cache.projectFolders[cacheKey]?.firstOrNull { it.id == folderId }?.let {
        return it
    }

    var updated: List<Folder>? = null
    val networkResult = Dorderio.repository.fetch(
        "brand/companies/${companyId()}/designs-folders/root/children",
        apiUrl = Defaults.apiUrl()
    )
    val json = networkResult.result as JSONArray?
    if (json != null) {
        val jsonString = json.toString()
        val listType = object : TypeToken<List<Folder>>() {}.type
        var error: Throwable? = null
        updated = try {
            gson.fromJson<List<Folder>>(jsonString, listType)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = e
            null
        }

        if (error != null) {
            val message = error.message

            if (error is JsonSyntaxException && message != null && "duplicate key" in message) {
                AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", error)

                // Parsing into a generic structure keeps only one value per key, then the clean JSON is parsed again
                var retryError: Throwable? = null
                updated = try {
                    gson.fromJson(jsonString, object : TypeToken<Any>() {})?.let {
                        fallbackGson.fromJson<List<Folder>>(it.toJsonString(), listType)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    retryError = e
                    null
                }

                if (retryError != null) {
                    ErrorReporter.report(Exception("$listType cannot be deserialized from $jsonString", retryError))
                    updated = null
                }
            } else {
                ErrorReporter.report(Exception("$listType cannot be deserialized from $jsonString", error))
                updated = null
            }
        }
    }

    // A 204 response leaves json null, so the cache is still refreshed with an empty list and the
    // lookup returns null.
    if (updated == null && networkResult.status == 204)
        updated = ArrayList()

    updated?.let {
        Cache.projectFolders[cacheKey] = it.toMutableList()
    }

    // This folder's own entry, keyed with a suffix such as "_42" for folder 42, is set to an empty
    // list whatever the fetch produced.
    Cache.projectFolders["Folder_${cacheKey}_$folderId"] = ArrayList()

    return updated?.firstOrNull { it.id == folderId }
}
