package com.dorderio.app.network.ws

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logging.logDebug
import logging.logException
import resources.appContext

/**
 * Follows the automations the user is waiting for (designs, folders and workspaces created from
 * templates, [TemplateAutomation]'s pending requests). Their news reaches the app as messages
 * (push or socket, see checkAutoCreationStatus): [handleUpdate] keeps each one's outcome with its
 * request, and [notifyReady] announces what is ready. While anything is pending, a subscription
 * ([subscribe]) looks at the requests every [PING_INTERVAL_MS], so that finished ones are handled
 * and those that waited too long are dropped.
 */
object PendingDesignWsPinger {

    /** How often the pending requests are looked at while a subscription runs. */
    const val PING_INTERVAL_MS = 15_000L

    /** The statuses after which an automation sends no more news. */
    private val FINAL_STATUSES = setOf("done", "finished", "error", "unpublished")

    private var subscription: Job? = null

    /**
     * Looks at the pending requests now and every [PING_INTERVAL_MS] after, until none is left.
     * A subscription already running is kept.
     */
    @Synchronized
    fun subscribe(context: Context?) {
        if (subscription?.isActive == true)
            return
        val appContext = context?.applicationContext ?: appContext
        subscription = Dorderio.applicationScope.launch {
            while (isActive) {
                try {
                    TemplateAutomation.checkAutomations(appContext)
                    if (TemplateAutomation.pendingRequests().isEmpty())
                        break
                } catch (e: Exception) {
                    logException(e)
                }
                delay(PING_INTERVAL_MS)
            }
            logDebug("Pending designs: nothing left to wait for")
        }
    }

    /** Stops looking at the pending requests. */
    @Synchronized
    fun unsubscribe() {
        subscription?.cancel()
        subscription = null
    }

    /**
     * News [progress] of the automation [automationId]: when it is final, its outcome (the status)
     * is kept with the pending request it belongs to, which the next look at the requests handles.
     *
     * @return whether a pending request of the user's is waiting for this automation.
     */
    suspend fun handleUpdate(automationId: String, progress: AutomationProgress, context: Context?): Boolean {
        val found = TemplateAutomation.mutex.withLock {
            val requests = TemplateAutomation.pendingDesignRequests()
            val request = requests.firstOrNull { automationId in it.ids || it.id == automationId || it.designId == automationId }
                ?: return@withLock false
            if (progress.status in FINAL_STATUSES) {
                request.result = progress.status
                progress.title?.let { request.title = it }
                progress.description?.let { request.description = it }
                progress.thumbnailUrl?.let { request.thumbnailUrl = it }
                TemplateAutomation.savePendingDesignRequests(requests)
            }
            true
        }
        if (found && context != null)
            subscribe(context)
        return found
    }

    /**
     * Announces the finished automation [progress] to the screens: the designs of its folder, or
     * the design, are there. The one the user is waiting for in the app ([inForeground]) is
     * opened by the caller; otherwise the next look at the requests announces it.
     */
    suspend fun notifyReady(context: Context?, progress: AutomationProgress, inForeground: Boolean) {
        val folderId = progress.folderId ?: progress.refreshFolderId
        withContext(mainDispatcher) {
            when {
                folderId != null -> TemplateAutomation.onFolderCreated(folderId)
                progress.designId != null ->
                    Event("cmdAutomationSuccess", data = progress.designId, type = AutomationType.TEMPLATE).send()
            }
            Event("cmdRefreshProjects").send()
        }
        if (!inForeground && context != null)
            subscribe(context)
    }
}
