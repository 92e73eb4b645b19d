package com.dorderio.app.utilities

import com.dorderio.app.AppLog
import com.dorderio.app.model.Event
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.gson
import com.dorderio.core.util.ErrorReporter
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object TemplateAutomation {
    private val mutex = Mutex()

    /**
     * Add or update if one doesn't already exist with a given creation id
     */
    suspend fun addOrUpdatePendingDesignRequest(updateRequest: PendingDesignRequest) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val newRequests = mutableListOf<PendingDesignRequest>().apply { addAll(getPendingRequestsInternal()) }

                // When the update lacks a project or design id and its creation id is not stored
                // yet, it replaces the last entry whose creation id is "###TEMP###".
                val oldRequest = newRequests.find { it.creationId == updateRequest.creationId } ?: if (updateRequest.projectId == null || updateRequest.designId == null) newRequests.findLast { it.creationId == "###TEMP###" } else null

                // The user id of the replaced entry is kept, so an update never moves an existing
                // request to another user.
                updateRequest.userId = oldRequest?.userId ?: currentUserId

                if (oldRequest != null) {
                    val indexOfOldRequest = newRequests.indexOf(oldRequest)
                    newRequests[indexOfOldRequest] = updateRequest
                } else {
                    newRequests.add(updateRequest)
                }

                savePendingRequests(newRequests)
            }
        }
    }

    suspend fun getPendingRequests(): List<PendingDesignRequest> = withContext(Dispatchers.IO) {
        val pendingRequestsWithProjectIds = mutex.withLock { getPendingRequestsInternal() }.filter {
            // Requests missing a project or design id are returned whatever their user id.
            it.projectId == null || it.designId == null || it.userId == currentUserId
        }

        pendingRequestsWithProjectIds
    }

    private var cachedRequests: List<PendingDesignRequest>? = null

    private fun savePendingRequests(requests: List<PendingDesignRequest>?) {
        // A null list clears the cache, so the next read goes back to preferences.
        cachedRequests = requests
        userPrefs.edit().apply {
            if (requests != null) putString("prefsKeyAutoCreateRequests", gson.toJson(requests))
            else remove("prefsKeyAutoCreateRequests")
        }.apply()
    }

    /**
     * Parses stored requests, retrying once without duplicate keys if Gson rejects them; null if parsing fails
     */
    private fun parseRequests(json: String, type: Type): List<PendingDesignRequest>? {
        return try {
            gson.fromJson<List<PendingDesignRequest>>(json, type)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as a parse failure.
            throw e
        } catch (e: Throwable) {
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    gson.fromJson(json, object : TypeToken<Any>() {})?.let {
                        defaultGson.fromJson<List<PendingDesignRequest>>(it.toJson(), type)
                    }
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    ErrorReporter.report(Exception("$type cannot be deserialized from $json", e1))
                    null
                }
            } else {
                ErrorReporter.report(Exception("$type cannot be deserialized from $json", e))
                null
            }
        }
    }

    private suspend fun getPendingRequestsInternal(): List<PendingDesignRequest> = try {
        withContext(Dispatchers.IO) {
            val storedRequests = cachedRequests ?: run {
                val token = object : TypeToken<List<PendingDesignRequest>>() {}
                val json = userPrefs.getString("prefsKeyAutoCreateRequests", "[]")!!
                // Unparseable stored JSON is treated as an empty list.
                parseRequests(json, token.type) ?: parseRequests("[]", token.type)!!
            }
            val newRequests = storedRequests.toMutableList()

            if (newRequests.isEmpty()) {
                // Saving even an empty list fills the cache, so later reads skip parsing the
                // stored JSON.
                savePendingRequests(storedRequests)
                return@withContext emptyList()
            }

            val requestsToProcess = mutableListOf<PendingDesignRequest>()
            newRequests.partition {
                // Wait at the most 10 mins for a template to be pulled
                it.creationId != null && it.templateId != null && it.timestamp + 600000 > System.currentTimeMillis()
            }.let { (active, forProcessing) ->
                newRequests.clear()
                newRequests.addAll(active)

                requestsToProcess.addAll(forProcessing)
            }

            if (requestsToProcess.isNotEmpty()) {
                // Only dropped entries cause a refresh event, sent on the main dispatcher.
                savePendingRequests(newRequests)

                withContext(mainDispatcher) {
                    Event("cmdRefreshProjects").send()
                }
            } else {
                savePendingRequests(storedRequests)
            }

            newRequests
        }
    } catch (e: Exception) {
        withContext(Dispatchers.IO) {
            // On any failure, both the cache and the stored key are cleared.
            savePendingRequests(null)
            emptyList()
        }
    }
}
