/*
 * Removes all pending design requests with the given id while holding the mutex, and saves the
 * rest. It returns true only if a removed request is a workspace request or matches the current
 * company. That request then fills any null fields of the message.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.PendingDesignRequest
import kotlinx.coroutines.sync.withLock
import com.dorderio.app.utilities.currentCompanyId as companyId

internal suspend fun TemplateAutomation.removePendingDesignRequest(idToRemove: String, message: AutomationProgress?): Boolean {
    var removed = false
    mutex.withLock {
        val pendingRequests = pendingDesignRequests().toMutableList()

        pendingRequests.filter {
            it.id == idToRemove
        }.let { requestsToRemove ->
            if (requestsToRemove.isNotEmpty()) {
                pendingRequests.removeAll(requestsToRemove)
                // The list is saved before the company check, so requests from other companies are
                // removed even when the result is false.
                savePendingDesignRequests(pendingRequests)
                // The value is lazy, so the company id is looked up only when a non-workspace
                // request reaches the check.
                val currentCompanyIdLazy = lazy { companyId() }

                requestsToRemove.firstOrNull {
                    it.type == AutomationType.WORKSPACE || it.companyId == currentCompanyIdLazy.value
                }?.let { nearlyCompletePendingDesignRequest: PendingDesignRequest ->
                    removed = true

                    message?.run {
                        if (title == null)
                            title = nearlyCompletePendingDesignRequest.title

                        if (description == null)
                            description = nearlyCompletePendingDesignRequest.description

                        if (thumbnailUrl == null)
                            thumbnailUrl = nearlyCompletePendingDesignRequest.thumbnailUrl
                    }
                }
            }
        }
    }

    return removed
}
