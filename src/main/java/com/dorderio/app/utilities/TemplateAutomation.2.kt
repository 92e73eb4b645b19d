package com.dorderio.app.utilities

import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Folder
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.core.base.editor
import com.dorderio.core.base.gson
import com.dorderio.core.base.remove
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.withContextOrNull
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Stack
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

object TemplateAutomation {
    /**
     * 10 × 60,000 ms = 600,000 ms.
     */
    const val TIMEOUT_MS = 10 * 60_000  // 10 minutes
    private var mutex = Mutex()

    private val progressNotifications: MutableMap<Long, NotificationCompat.Builder> = WeakHashMap()

    val completionNotifications: MutableMap<Long, NotificationCompat.Builder> = WeakHashMap()
    private var cachedPendingRequests: List<PendingDesignRequest>? = null
    private val progressById: MutableMap<Long, Int> = mutableMapOf()
    private val activeIds = mutableSetOf<Long>()

    suspend fun addOrUpdatePendingDesignRequest(updateRequest: PendingDesignRequest) {
        withContextOrNull(ioDispatcher) {
            mutex.withLock {
                // Dropping any entry with the same id before appending makes this a replace, and
                // the updated request moves to the end. The lock keeps concurrent
                // read-modify-write calls from losing each other's changes.
                storePendingRequests(getPendingRequestsInternal().filter { it.id != updateRequest.id } + updateRequest)
            }
        }
    }

    suspend fun getPendingRequests(): List<PendingDesignRequest> = withContext(ioDispatcher) {
        mutex.withLock { getPendingRequestsInternal() }
    }

    /**
     * Yields an empty list when nothing is cached, so callers never see null.
     */
    private suspend fun getPendingRequestsInternal(): List<PendingDesignRequest> =
        withContextOrNull(ioDispatcher) { cachedPendingRequests } ?: withContext(ioDispatcher) { emptyList() }

    /**
     * Handles a progress message for the pending request that contains [automationId].
     *
     * @return `true` if a matching pending request was found.
     */
    suspend fun handleAutoCreationProgress(
        context: Context?,
        automationId: String,
        message: AutomationProgress,
        fromPush: Boolean = false
    ): Boolean = withContextOrNull(defaultDispatcher) {
        // The lock is released before removePendingDesignRequest runs, which takes the same
        // non-reentrant Mutex. Calling it inside this block would deadlock.
        val requests = mutex.withLock { cachedPendingRequests ?: getPendingRequestsInternal() }
        val idToRemove = requests.find { it.ids.contains(automationId) }?.id

        if (idToRemove != null) {
            removePendingDesignRequest(idToRemove.toString(), message)
            true
        }
        else
            false
    } == true

    /**
     * Handles an automation status message.
     *
     * @return `true` if the status was handled while in the foreground.
     */
    suspend fun handleAutoCreationStatus(
        context: Context,
        data: JSONObject,
        inForeground: Boolean = true
    ): Boolean = withContextOrNull(defaultDispatcher) {
        // Only the terminal states "finished", "error" and "unpublished" are handled. Any other
        // state makes this return false.
        val singleStatus = data.optString("state").let { it == "finished" || it == "error" || it == "unpublished" }

        if (!singleStatus)
            null
        else if (inForeground) {
            // Empty file id and zero folder or company ids count as absent.
            handleAutoCreationStatus(
                context,
                data.optString("file_id").takeIf { it.isNotEmpty() },
                data.optLong("folder_id").takeIf { it != 0L },
                data.optLong("company_id").takeIf { it != 0L }
            )
            true
        } else
            false
    } == true

    /**
     * Opens whatever the finished automation produced: the company, the folder or the project, in that order.
     */
    suspend fun handleAutoCreationStatus(context: Context, projectId: String?, folderId: Long?, companyId: Long?) {
        val item = DrawerItem.projects
        // The first non-null target wins, so a company id overrides a folder or project.
        when {
            companyId != null -> withContext(defaultDispatcher) {
                // A company that is not the active one causes no action at all.
                if (companyId == activeCompany.id) updatePropagationRequests(context)
            }
            folderId != null -> withContext(defaultDispatcher) { navigateToFolder(context, folderId) }
            projectId != null && Dorderio.appConfig?.optJSONObject("templates")
                ?.optBoolean("redirect_automation_to_editor") == true -> withContext(uiDispatcher) {
                openProjectInEditor(context, projectId, item)
            }
            projectId != null -> withContext(uiDispatcher) { openProject(context, projectId, item) }
        }
    }

    /**
     * Shows the folder with [folderId]. When [automatic], nothing happens if that folder is already on top of the
     * cached folder stack.
     */
    suspend fun navigateToFolder(context: Context, folderId: Long, automatic: Boolean = false) {
        if (automatic) {
            val currentStack = Cache.folderStacks[DrawerItem.projects.screen.toString()]
            if (currentStack != null && !currentStack.empty()) {
                val currentFolderId: Long? = try {
                    currentStack.peek().id
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    null
                }
                if (currentFolderId != null && currentFolderId == folderId) return
            }
        }
        // A folder found in no cached stack is opened with an empty name.
        val folder = updateFolders(folderId) ?: Folder(folderId, "")
        // The projects screen's stack is replaced by one holding only this folder.
        val stack = Stack<Folder>()
        stack.push(folder)
        Cache.folderStacks[DrawerItem.projects.screen.toString()] = stack
        withContext(mainDispatcher) { openFolder(context, folderId, folder) }
    }

    suspend fun removePendingDesignRequest(idToRemove: String, message: AutomationProgress? = null): Boolean =
        withContextOrNull(ioDispatcher) {
            mutex.withLock {
                val requests = getPendingRequestsInternal()
                // Ids are compared in their string form because the caller passes a String.
                val remaining = requests.filter { it.id.toString() != idToRemove }
                // An empty result removes the stored key rather than saving an empty list.
                storePendingRequests(remaining.takeIf { it.isNotEmpty() })
                // Progress is dropped only when a message was given and the id parses as a Long.
                if (message != null) idToRemove.toLongOrNull()?.let { progressById.remove(it) }
                // This is true only if at least one request was removed.
                remaining.size < requests.size
            }
        } == true

    /** Persists [value] in the user's preferences, or clears the stored requests if it is `null`. */
    private fun storePendingRequests(value: List<PendingDesignRequest>?) {
        if (value != null)
            userPrefs.editor().putString(
                "prefsKeyAutoCreateRequests",
                gson.toJson(value, object : TypeToken<List<PendingDesignRequest>>() {}.type)
            ).apply()
        else
            userPrefs.remove("prefsKeyAutoCreateRequests")
    }

    private suspend fun updateFolders(folderId: Long): Folder? = withContext(defaultDispatcher) {
        // The first match across all stacks is returned, in the map's iteration order.
        Cache.folderStacks.values.flatten().firstOrNull { it.id == folderId }
    }

    suspend fun updatePropagationRequests(
        context: Context?,
        company: Company = activeCompany,
        andSubscribe: Boolean = false
    ) {
        // A company with id 1 is never synced.
        if (company.id != 1L)
            withContextOrNull(ioDispatcher) { syncPropagationRequests(context, company, andSubscribe) }
    }
}
