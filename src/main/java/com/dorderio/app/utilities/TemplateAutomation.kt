package com.dorderio.app.utilities

import logging.Logger2 as AppLog
import com.dorderio.app.model.Event
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.core.base.gson as defaultGson
import com.dorderio.core.base.gson
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.serialized as toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.Intent
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.userId as currentUserId
import config.ConfigLoader
import de.greenrobot.event.EventBus
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.ProjectFolder as Folder
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher as uiDispatcher
import com.dorderio.core.util.withContextOrNull
import org.json.JSONObject
import resources.appContext
import java.util.Collections
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.WeakHashMap

object TemplateAutomation {
    internal val mutex = Mutex()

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

    /**
     * 10 × 60,000 ms = 600,000 ms.
     */
    const val TIMEOUT_MS = 10 * 60_000  // 10 minutes

    private val progressNotifications: MutableMap<Long, NotificationCompat.Builder> = ConcurrentHashMap()

    val completionNotifications: MutableMap<Long, NotificationCompat.Builder> = ConcurrentHashMap()

    /** The cache that [savePendingRequests] fills, under the name the automation members read. */
    private val cachedPendingRequests: List<PendingDesignRequest>?
        get() = cachedRequests

    private val progressById: MutableMap<Long, Int> = mutableMapOf()
    private val activeIds = mutableSetOf<Long>()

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
    private fun storePendingRequests(value: List<PendingDesignRequest>?) = savePendingRequests(value)

    private suspend fun updateFolders(folderId: Long): Folder? = withContext(defaultDispatcher) {
        // The first match across all stacks is returned, in the map's iteration order.
        Cache.folderStacks.values.flatten().firstOrNull { it.id == folderId }
    }

    /** The last progress shown for each company's workspace automation, in percent. */
    val companyProgress: MutableMap<Long, Int> get() = progressById

    /** The progress notification of each company's workspace automation. */
    val companyBuilders: MutableMap<Long, NotificationCompat.Builder> get() = progressNotifications

    /** The notification of each folder that an automation fills with designs. */
    val folderBuilders: MutableMap<Long, NotificationCompat.Builder> get() = completionNotifications

    /** Companies whose progress notification already offers to preview the workspace. */
    val notifiedCompanyIds: MutableSet<Long> get() = activeIds

    /** Companies whose finished workspace has been opened; their notifications offer no preview. */
    val reopenedCompanyIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    private val queuedCompanies: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    /** Companies whose workspace automation is running and not yet announced as ready. */
    fun queuedCompanyIds(): MutableSet<Long> = queuedCompanies

    /** The pending requests of the signed-in user (see [getPendingRequests]). */
    suspend fun pendingRequests(): List<PendingDesignRequest> = getPendingRequests()

    /** The stored pending requests, for callers that hold [mutex] already. */
    internal suspend fun pendingDesignRequests(): List<PendingDesignRequest> = getPendingRequestsInternal()

    /** Stores [requests] as the pending requests, for callers that hold [mutex] already. */
    internal fun savePendingDesignRequests(requests: List<PendingDesignRequest>) = savePendingRequests(requests)

    suspend fun addRequest(request: PendingDesignRequest) = addOrUpdatePendingDesignRequest(request)

    /** Drops the pending requests for the design (or workspace format) [designId]. */
    suspend fun removeRequest(designId: String?) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val requests = getPendingRequestsInternal()
                val remaining = requests.filter { it.designId != designId }
                if (remaining.size < requests.size) storePendingRequests(remaining.takeIf { it.isNotEmpty() })
            }
        }
    }

    /**
     * A progress message of a company's workspace automation: the company counts as queued until
     * its workspace is announced, and the message updates its progress notification.
     *
     * @return whether the message was for a company or a folder.
     */
    suspend fun handleCompanyProgress(context: Context?, automationId: String, message: AutomationProgress, fromPush: Boolean): Boolean {
        message.companyId?.let { if (message.status != "done") queuedCompanies += it }
        return com.dorderio.app.utilities.handleAutoCreationProgress(message, context, fromPush, automationId)
    }

    /** The folder [folderId] from the opened folders, else from the company's folder list. */
    suspend fun getFolder(folderId: Long): Folder? = updateFolders(folderId) ?: com.dorderio.app.utilities.updateFolders(folderId)

    /**
     * Loads the folder [folderId] again. With [force], the cached design lists of the folder are
     * dropped first so that its screen loads them from the server.
     */
    suspend fun loadFolder(context: Context?, folderId: Long, force: Boolean = false): Folder? {
        if (force) withContext(mainDispatcher) {
            Cache.projectsByKey.keys.removeAll { it.startsWith("Folder_") && it.endsWith("_$folderId") }
        }
        return getFolder(folderId)
    }

    /** An automation has filled the folder [folderId]: its progress notification is done and the screens are told. */
    fun onFolderCreated(folderId: Long) {
        folderBuilders.remove(folderId)
        Event("cmdRefreshProjects", screenArgument = folderId).send()
        Event("cmdAutomationSuccess", type = AutomationType.COLLECTION, itemId = folderId).send()
    }

    /**
     * Looks at the pending requests (those that waited too long are dropped on the way). Finished
     * ones are removed; unless [silent], what they made is announced or opened.
     */
    suspend fun checkAutomations(context: Context, silent: Boolean = false) {
        val finished = getPendingRequests().filter { it.result != null }
        for (request in finished) {
            removePendingDesignRequest(request.id)
            if (silent) continue
            when (request.type) {
                AutomationType.WORKSPACE -> showCompanyAutomationNotification(request.companyId, context)
                else -> handleAutoCreationStatus(context, request.projectId, null, null)
            }
        }
        if (finished.isNotEmpty()) withContext(mainDispatcher) { Event("cmdRefreshProjects").send() }
    }

    /** Opens the design [projectId] in the editor at once, with the designs ([item]) behind it. */
    private fun openProjectInEditor(context: Context, projectId: String, item: DrawerItem) {
        context.startActivity(Intent(context, DesignEditorActivity::class.java).putExtra("argProjectId", projectId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        EventBus.getDefault().post(item)
        Event("cmdAutomationSuccess", data = projectId, type = AutomationType.TEMPLATE).send()
    }

    /**
     * Loads the design [projectId], and the restrictions of its template, and opens it in the editor
     * with the designs ([item]) behind it. A design that can't be loaded opens by its id.
     */
    private suspend fun openProject(context: Context, projectId: String, item: DrawerItem) {
        val project = suspendCoroutine<Project?> { continuation -> fetchProject(context, projectId) { continuation.resume(it) } }
            ?: return openProjectInEditor(context, projectId, item)
        updateProjectInCachesWithDefaults(context, project)

        if (project.hasTemplateId) {
            val path = "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(activeCompanyIdString(), project.templateId)
            val restrictions = suspendCoroutine<JSONObject?> { continuation ->
                FirestarterK<JSONObject>(context, path, null, ConfigLoader.apiUrl()) { continuation.resume(it.result) }
            }
            // The lists keep the restrictions by template id
            restrictions?.let { Event("cmdRestrictionsLoaded", data = it, delay = project.templateId).send() }
        }

        context.startActivity(Intent(context, DesignEditorActivity::class.java).putExtra("argProject", project.toJson()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        EventBus.getDefault().post(item)
        Event("cmdAutomationSuccess", data = projectId, type = AutomationType.TEMPLATE).send()
    }

    /**
     * Shows the designs, which open at the folder on top of their folder stack ([folder], whose id
     * is [folderId]), and has its designs loaded again.
     */
    private fun openFolder(@Suppress("UNUSED_PARAMETER") context: Context, folderId: Long, @Suppress("UNUSED_PARAMETER") folder: Folder) {
        EventBus.getDefault().post(DrawerItem.PROJECTS)
        Event("cmdRefreshProjects", screenArgument = folderId).send()
    }

    /** Brings the workspace propagation requests of [company] in line with its formats. */
    private suspend fun syncPropagationRequests(context: Context?, company: Company, andSubscribe: Boolean) =
        com.dorderio.app.utilities.updatePropagationRequests(company, andSubscribe, context ?: appContext)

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
