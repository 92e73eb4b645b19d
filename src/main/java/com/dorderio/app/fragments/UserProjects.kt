/*
 * Shows the user's projects as a list that mixes designs fetched page by page from the company
 * API, video projects stored in user preferences, and raw PDF projects whose URLs are kept in
 * preferences, all inside a folder hierarchy. fetchItems runs a chain first: account data, then
 * brand kits, then company settings are loaded when needed, and each success callback calls
 * fetchItems again before the page request is built. Folder navigation, moves into folders,
 * creation flows, PDF import and convert results, and media picking all arrive as Event objects in
 * onEventMainThread. Each of these handlers changes the folder stack, the list or the caches.
 * folderId and dataKey are computed from the top of the shared folderStack, so every push or pop
 * is followed by refreshFromCache and refreshFromNetwork. When argScheduleFlow is set, item clicks
 * go through schedule, which checks template permissions and may first ask the user to pick a
 * page.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import extensions.withArguments as withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cacheEndpointResult as cacheJson
import com.dorderio.app.model.paginationData
import com.dorderio.app.model.parts
import com.dorderio.app.model.filePath
import com.dorderio.app.model.fileExtension
import com.dorderio.app.model.processingProjects
import com.dorderio.app.model.create
import com.dorderio.app.model.addUriToVideoProjectIfReadable
import com.dorderio.app.model.save
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.hasSchedulerAccess as canSchedule
import com.dorderio.app.utilities.fetchAccountData
import com.dorderio.app.utilities.fetchBrandKits
import com.dorderio.app.utilities.fetchCompanySettings
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.hidesBottomNavigation
import com.dorderio.app.utilities.hidesCreateTab
import com.dorderio.app.utilities.hidesTemplates
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isOptOut
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isVideoApp
import com.dorderio.app.utilities.measurementSyncTime
import com.dorderio.app.utilities.openScheduler
import com.dorderio.app.utilities.resetTransitionOverscanInsets
import com.dorderio.app.utilities.toastCheckConnectionOrError as showError
import com.dorderio.app.utilities.toastUnexpectedError as showUnexpectedError
import com.dorderio.app.utilities.showUnlockScreen
import com.dorderio.app.utilities.activeCompanyId as templatesCompanyId
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toRequestBody as toJsonRequestBody
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.userId as userCompanyId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.withSchedulerAccess
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.DrawerActivity
import logging.catchOn
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.assertPermissions as checkPermissions
import com.dorderio.core.util.deserialize as fromJson
import com.dorderio.core.util.showEditTextDialog as input
import com.dorderio.core.util.isFragmentPermissionDenied as isPermissionMissing
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import analytics.Analytics
import common.Brand
import config.Server
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.ListItem as Labeled
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.model.ProjectFolder
import de.greenrobot.event.EventBus
import intents.ActivityStarter as Intents
import logging.logDebug
import logging.logException
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import common.ScreenId
import ui.applyInsetPadding as applyBottomInset
import resources.color
import resources.dimen
import resources.dp as dpToPx
import common.editor
import resources.getString as formatString
import common.getBoolean as getFlag
import common.getObject
import common.putObject
import resources.getString as resString
import common.put as setFlag
import common.FolderRecycler as Searchable
import extensions.args
import extensions.isAlive as isLifecycleSufficient
import com.dorderio.core.util.isUrl
import utils.resetUi
import utils.setCallerId
import utils.setRestorationTitle
import androidx.core.net.toUri
import com.dorderio.core.util.toolbarActivity
import org.jetbrains.anko.bottomPadding
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Stack
import extensions.lifecycleActivity

/**
 * Acts as a Projects list, a folder-aware search target and an ActionMode callback. The action
 * mode is finished whenever the screen is hidden, refreshed or stopped.
 */
open class UserProjects : Projects(), Searchable, ActionMode.Callback {
    /**
     * While this is non-null, the add FAB stays hidden: both shouldShowFab and setItems check it.
     * onDestroyActionMode sets it back to null.
     */
    private var actionMode: ActionMode? = null
    /**
     * Read once in onCreate from argScheduleFlow. When true, project clicks schedule instead of
     * open, video projects are left out, the FAB is hidden, the toolbar title changes, rows use
     * ProjectViewHolder with parent = true, and a RESULT_OK for request 6003 finishes the host
     * activity.
     */
    private var scheduleFlow = false
    /**
     * Set before the page picker opens. cmdPagesSelected compares its data with "encodedId +
     * hashCode" of this project, then opens the scheduler for it, so this must be set before that
     * event arrives.
     */
    private var pendingScheduleProject: Project? = null
    /**
     * Taken from argDateTime in onCreate and passed to openScheduler. cmdExecuteAction clears it,
     * so scheduling started from an item action never carries the preset date.
     */
    internal var scheduleDateTime: LocalDate? = null
    /**
     * Set when storage request 9006 is denied. While true, setItems leaves out video projects that
     * use local files and does not ask again. onResume clears it once both storage permissions are
     * held.
     */
    private var galleryPermissionDenied = false
    /**
     * projectsRefreshed, brandKitsFetched and unitsFetched are set by the success callbacks of the
     * fetchItems chain. Each flag stops its step from running again when fetchItems re-enters
     * itself, and isFetchNeeded reads them too.
     */
    internal var projectsRefreshed = false
    internal var brandKitsFetched = false
    internal var unitsFetched = false
    /**
     * Created only when folderDropMode > 0. onBottomInsetChanged keeps its bottomInset current.
     */
    private var dragListener: ScrollOnDragListener? = null
    override val screen: Screen = Screen.USER_PROJECTS
    /**
     * Empty until the companyId getter first runs. That getter fills it from userCompanyId.
     */
    private var companyIdValue = ""
    /**
     * Backing list for pdfProjects. It is filled from prefsKeyPdfUrls only while empty, and
     * onRefresh clears it so the next read rebuilds it.
     */
    private val pdfProjectsCache: MutableList<Project> = ArrayList()
    override var searchQuery = ""
    /**
     * Path of opened folders. The top is the current folder, and an empty stack means the root
     * (folderId 0). For the user's own company, onCreate stores this same instance in
     * Cache.folderStacks, and onVisible publishes it as ProjectFolder.lastKnownStack.
     */
    private val folderStack = Stack<ProjectFolder>()

    /**
     * Returns true, meaning hide the empty-state action, unless the message is "this folder is
     * empty" or 0. It also hides the action whenever the host is not a DrawerActivity. Example:
     * R.string.no_results gives true. EmptyViewHolder.bind applies the same rule.
     */
    override fun emptyActionHidden(): Boolean {
        val res = emptyMessageResId
        return res != R.string.this_folder_is_empty && res != 0 || lifecycleActivity !is DrawerActivity
    }

    /**
     * Publishes the folder stack first, then posts cmdShowFab or cmdHideFab with the add-button
     * key. The event is posted only while the fragment is user-visible and its lifecycle check
     * passes.
     */
    fun onVisible() {
        ProjectFolder.lastKnownStack = folderStack
        catchOn {
            if (userVisible && isLifecycleSufficient) {
                Event(if (shouldShowFab()) "cmdShowFab" else "cmdHideFab", projects.button.add.key).post(0L)
            }
        }
    }

    /**
     * The default permissions argument takes cached templatePermissions for company-template
     * projects and null otherwise. Three outcomes follow: fetch the permissions and retry, refuse
     * when sharing is not allowed, or remember the project and open the scheduler directly for one
     * page or the page picker for several.
     */
    fun schedule(
        project: Project,
        permissions: JSONObject? = if (project.hasCompanyTemplate) templatePermissions[project.templateId] else null
    ) {
        if (project.hasCompanyTemplate && permissions == null) {
            setProgress(View.VISIBLE)
            // Loads the current user's permissions for this template. The result is cached, then
            // schedule is called again with it.
            FirestarterK<JSONObject>(
                lifecycleActivity,
                "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(templatesCompanyId, project.templateId),
                null,
                Server.API.baseUrl()
            ) { response ->
                setProgress(View.GONE)
                val result = response.result
                if (result != null) {
                    // Caching before the recursive call makes the second call take the refusal or
                    // the scheduling branch, so the permissions are requested only once.
                    templatePermissions.put(project.templateId, result)
                    schedule(project, result)
                } else {
                    showError()
                }
            }
        } else if (permissions != null && !permissions.hasPermission("function_share_file")) {
            // A missing "function_share_file" permission blocks scheduling. Null permissions,
            // meaning no company template, never reach this branch.
            showFeedback(R.string.your_company_does_not_allow_you_to_share_this_project, color = color(R.color.error))
        } else {
            pendingScheduleProject = project
            if (project.pages.size == 1) {
                // A single-page project goes straight to page 0, so pendingScheduleProject is
                // stored but cmdPagesSelected is not needed.
                withSchedulerAccess { openScheduler(project, 0, scheduleDateTime) }
            } else {
                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.PROJECT_PAGES_PICKER.create()
                    fragment.withArgs(
                        "argProject" to project.toJsonString(),
                        "item" to "${project.encodedId}${hashCode()}",
                        "argScheduleFlow" to true
                    )
                    activity.showDialog(fragment)
                }
            }
        }
    }

    /**
     * Adds stored video projects ahead of the given items, then sets the empty layout and FAB
     * state. After that it handles a pending argAddUriToVideoProject import.
     */
    override fun setItems(items: Collection<Labeled>?) {
        var allItems = items
        val videoProjects = if (includeVideoProjects()) {
            val prefs = userPrefs
            val list = ArrayList<VideoProject>()
            // Reads the id list, then loads one JSON entry per id. Missing entries and "{}" are
            // skipped. Parse failures are logged and skipped, so one bad entry does not drop the
            // others.
            for (id in prefs.getObject("prefsKeyVideoProjects", object : TypeToken<List<String>>() {})) {
                val project = try {
                    val json = prefs.getString("prefsKeyVideoProjectForId_$id", null)
                    if (json != null && json != "{}") json.fromJson(object : TypeToken<VideoProject>() {}) else null
                } catch (t: Throwable) {
                    logException(6, t)
                    null
                }
                if (project != null) {
                    list.add(project)
                }
            }
            list
        } else {
            ArrayList()
        }

        // Video projects are merged only when the base collection is non-null. Null items pass
        // through to super unchanged.
        if (allItems != null && videoProjects.isNotEmpty()) {
            // Local video files are only readable with the storage permission
            val usesLocalFiles = videoProjects.any { project ->
                project.parts.any { part ->
                    part.filePath?.takeIf { !it.isUrl() }?.let { File(it) }?.takeIf { it.canRead() } != null
                }
            }
            // If no part points to a readable local file, the merge happens directly. Otherwise it
            // needs no earlier denial and a true result from checkPermissions with request code
            // 9006. If both fail, the video projects are left out, and onRequestPermissionsResult
            // reloads from cache after a grant.
            if (!usesLocalFiles || !galleryPermissionDenied && checkPermissions(
                    9006,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            ) {
                // Video projects go before the server items. While searching, they match on
                // "title.extension". Otherwise only those whose folderId equals the current
                // folderId are kept. For example, a project in folder 5 shows only while folder 5
                // is open.
                allItems = videoProjects.filter {
                    if (searchQuery.isNotEmpty()) "${it.title}.${it.fileExtension}".matchesQuery()
                    else it.folderId == folderId
                } + allItems
            }
        }

        super.setItems(allItems)

        // The empty layout shows only at the root with no search, an empty non-null list, and
        // every cached folder list empty. Otherwise it is hidden and the FAB is offered under the
        // same conditions that shouldShowFab uses.
        view?.findViewById<View>(R.id.llEmpty)?.let { llEmpty ->
            llEmpty.visibility = if (searchQuery.isEmpty() && folderId <= 0L && allItems?.isEmpty() == true &&
                Cache.projectFolders.values.all { it.isEmpty() }
            ) {
                if (userVisible) {
                    Event("cmdHideFab").post(0L)
                }
                View.VISIBLE
            } else {
                if (userVisible && !scheduleFlow && actionMode == null && screen != Screen.CONVERT && !isOptOut &&
                    isLifecycleSufficient
                ) {
                    Event("cmdShowFab", projects.button.add.key).post(0L)
                }
                View.GONE
            }
        }

        val arguments = arguments
        // The URI import runs only when no video project is processing and none is stored. In the
        // import branch the argument is removed once the call has started, so a later setItems
        // does not start it again.
        if (arguments != null && arguments.containsKey("argAddUriToVideoProject") &&
            VideoProject.processingProjects.isEmpty() && videoProjects.isEmpty()
        ) {
            // In sticker mode, a blank video project is created, inserted at the top and opened,
            // and the URI is not imported.
            if (args.getBoolean("argAsSticker")) {
                val activity = lifecycleActivity ?: return
                val project = VideoProject.create(activity)
                updateOrInsertProject(project, true)
                openProject(project)
            } else {
                // The first callback sets this to true when a download or long processing starts
                // and opens a progress dialog. The completion callback uses it to know there is a
                // dialog to close.
                var heavyProcessing = false
                setProgress(View.VISIBLE)
                val activity = lifecycleActivity
                if (activity != null) {
                    VideoProject.addUriToVideoProjectIfReadable(
                        activity,
                        args.getString("argAddUriToVideoProject")!!,
                        args.getBoolean("argFromImage"),
                        args.getBoolean("argFromGif"),
                        { call: Call? ->
                            heavyProcessing = true
                            showProgressDialog(
                                R.string.this_may_take_a_while,
                                if (call != null) R.string.downloading_file else R.string.processing
                            )
                            // Dismissing the dialog cancels the download call. The completion path
                            // removes this listener before it dismisses, so a normal finish does
                            // not cancel anything.
                            progressDialog?.setOnDismissListener { call?.cancel() }
                        },
                        { project: VideoProject?, e: Throwable? ->
                            if (heavyProcessing) {
                                progressDialog?.setOnDismissListener(null)
                                dismissDialog()
                            }
                            setProgress(View.GONE)
                            // Outcomes: a project is inserted at the top and opened. An
                            // IOException means the file is missing. Any other error shows the
                            // unexpected-error message. No project and no error is treated as a
                            // cancelled request.
                            if (project != null) {
                                updateOrInsertProject(project, true)
                                openProject(project)
                            } else if (e is IOException) {
                                toast(R.string.the_selected_file_seems_to_be_missing)
                            } else if (e != null) {
                                lifecycleActivity.showUnexpectedError()
                            } else {
                                toast(R.string.request_cancelled)
                            }
                        }
                    )
                    args.remove("argAddUriToVideoProject")
                }
            }
        }
    }

    /**
     * Looks the project up by endpointUrl. If it is absent and PDF projects are enabled, a project
     * is created from the URL. A new raw PDF is put at the top of the list and of pdfProjects. Any
     * other miss scrolls to the top and reloads. A hit scrolls to the item with a 16dp offset.
     */
    fun findOrAddProject(url: String): Project? {
        val index = listItems.indexOfFirst { (it as? Project)?.endpointUrl == url }
        // getOrNull(-1) returns null when the URL is not found, which leads to the create branch.
        // The result stays null when PDF projects are disabled.
        val project = listItems.getOrNull(index) as? Project ?: if (pdfProjectsEnabled()) Project.create(url) else null

        if (index < 0) {
            if (project != null && project.isRawPdf) {
                if (!pdfProjects.contains(project)) {
                    pdfProjects.add(0, project)
                }
                add(0, project)
                scrollTo(0, 0)
            } else {
                scrollTo(0, 0)
                refreshItems()
            }
        } else {
            scrollTo(toAdapterPosition(index), dpToPx(16))
        }

        return project
    }

    override fun onItemClick(item: Labeled) {
        // In schedule flow a project click starts scheduling. Folders and other items keep the
        // default behaviour.
        if (scheduleFlow && item is Project) {
            schedule(item)
        } else {
            super.onItemClick(item)
        }
    }

    /**
     * Shows the FAB only outside schedule flow and action mode, off the convert screen, for the
     * user's own company, while the empty layout is not visible and the user is not opted out.
     */
    override fun shouldShowFab(): Boolean =
        !scheduleFlow && actionMode == null && screen != Screen.CONVERT && companyId == userCompanyId &&
                view?.findViewById<View>(R.id.llEmpty)?.visibility != View.VISIBLE && !isOptOut

    override fun onBackPressed(): Boolean {
        // Inside a folder with no child fragments open, back posts cmdShowParentProjectFolder
        // tagged with this fragment's hash and consumes the press. The event handler pops the
        // stack.
        if (childFragmentManager.backStackEntryCount == 0 && !folderStack.empty()) {
            Event("cmdShowParentProjectFolder", hashCode()).post(0L)
            return true
        }
        return super.onBackPressed()
    }

    override fun createEmptyViewHolder(v: View, viewType: Int): RecyclerViewHolder<Labeled> = EmptyViewHolder(v)

    override fun fetchItems(refresh: Boolean) {
        // The video app's project screen always reads from cache. The PDF app's convert screen,
        // and any logged-out state, read from cache unless isFetchNeeded reports a pending
        // prerequisite.
        if (isVideoApp && screen == Screen.USER_PROJECTS ||
            (isPdfApp && screen == Screen.CONVERT || !isLoggedIn) && !isFetchNeeded()
        ) {
            refreshFromCache()
            finishRefresh()
            return
        }

        // First step: when PDFs exist and account data is not loaded, load it, then re-enter. A
        // failure falls back to cache without an error message.
        if (hasPdfs() && !projectsRefreshed && !Cache.accountDataLoaded) {
            lifecycleActivity.fetchAccountData { success ->
                if (success) {
                    projectsRefreshed = true
                    fetchItems(refresh)
                } else {
                    refreshFromCache()
                    finishRefresh()
                }
            }
            return
        }

        // Second step: brand kits are loaded once when the cache is empty. A failure shows cached
        // items and an error.
        if (hasPdfs() && !brandKitsFetched && Cache.brandKits.isEmpty()) {
            lifecycleActivity.fetchBrandKits { success ->
                if (success) {
                    brandKitsFetched = true
                    fetchItems(refresh)
                } else {
                    refreshFromCache()
                    finishRefresh()
                    showError()
                }
            }
            return
        }

        // Third step: company settings are loaded when there is neither a stored nor a cached
        // measure unit, or when measurementSyncTime is non-zero. The request is silent, and a
        // failure finishes the refresh and shows cache and an error.
        if (hasPdfs() && !unitsFetched && isLoggedIn &&
            (!userPrefs.contains("paper_measure_unit") && Cache.measureUnit == null || measurementSyncTime != 0L)
        ) {
            lifecycleActivity.fetchCompanySettings(silent = true, onFailure = { _ ->
                finishRefresh()
                refreshFromCache()
                showError()
            }) { _, _ ->
                unitsFetched = true
                fetchItems(refresh)
            }
            return
        }

        val dataKey = dataKey
        val paginationData = paginationData()
        // Page size is 20 on tablets and 10 on phones. The same value decides hasMore below.
        val limit = if (isTablet) 20 else 10
        // Example: no search, root folder, phone, refresh gives
        // "brand/companies/<id>/designs-folders/root/resources?limit=10&first=0". The convert
        // screen outside the PDF app adds "pdf=true&". A search uses the designs endpoint with an
        // encoded q. When appending, first is the count already loaded.
        val baseUrl = (if (searchQuery.isEmpty()) {
            "brand/companies/%1\$s/designs-folders/%2\$s/resources".format(
                activeCompanyId,
                if (folderId != 0L) folderId.toString() else "root"
            )
        } else {
            "brand/companies/%s/designs".format(activeCompanyId)
        }) + (if (screen == Screen.CONVERT && !isPdfApp) "?pdf=true&" else "?") + "limit=" + limit +
                "&first=" + (if (refresh) "0" else paginationData.count.toString())
        val url = if (searchQuery.isNotEmpty()) baseUrl + "&q=" + URLEncoder.encode(searchQuery, "utf-8") else baseUrl

        FirestarterK<JSONArray>(lifecycleActivity, url, null, Server.API.baseUrl()) { response ->
            if (isLifecycleSufficient) {
                // Treated as a failure only when there is no result and the status is 300 or more.
                // Cache is shown only if the list is empty, so items already on screen stay.
                if (response.result == null && response.status >= 300) {
                    if (isEmpty()) {
                        refreshFromCache()
                    }
                    if (userVisible) {
                        showError()
                    }
                } else {
                    logDebug("company projects: " + response.result)
                    // A refresh resets page to 0 and then increments it to 1, and sets count to
                    // the returned length. An append adds the length to count. Example with limit
                    // 10: 10 results gives hasMore true and the next request uses first=10. 7
                    // results gives hasMore false.
                    val length = response.result?.length() ?: 0
                    if (refresh) {
                        paginationData.page = 0
                    }
                    paginationData.page = paginationData.page + 1
                    if (refresh) {
                        paginationData.count = length
                    } else {
                        paginationData.count = paginationData.count + length
                    }
                    paginationData.hasMore = length == limit
                    onItemsLoaded(refresh, dataKey, response.result ?: JSONArray())
                }
                // finishRefresh runs for both success and failure, but only while the lifecycle
                // check passes.
                finishRefresh()
            }
        }
    }

    override fun getSubmitType(suggestion: Any?): Search.Submit = Search.Submit.SUGGESTION

    override fun onItemsLoaded(refresh: Boolean, dataKey: String, array: JSONArray) {
        super.onItemsLoaded(refresh, dataKey, array)
        // The first non-empty load for the user's own company sends the "hasCreated" OneSignal tag
        // once. The stored flag then stays true and also allows searching in onQueryTextSubmit.
        if (companyId == userCompanyId && !isEmpty()) {
            if (!userPrefs.getFlag("prefsKeyHasCreatedABook")) {
                OneSignal.sendTag("hasCreated", "1")
            }
            userPrefs.setFlag("prefsKeyHasCreatedABook", true)
        }
    }

    override fun createNoResultsViewHolder(v: View, viewType: Int): RecyclerViewHolder<*> = EmptyViewHolder(v)

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        // The create button is registered with projects.button.start before any listener is
        // attached to it.
        val bCreate = view?.findViewById<View>(R.id.bCreate)
        projects.button.start.set(bCreate)

        view?.findViewById<View>(R.id.llEmpty)?.let { llEmpty ->
            llEmpty.bottomPadding = if (isLandscape && !isTablet ||
                !(if (isPdfApp) DrawerItem.PDFS else if (isVideoApp) DrawerItem.VIDEOS else DrawerItem.PROJECTS).showsInBottomNavigation() ||
                hidesBottomNavigation
            ) {
                dimen(R.dimen.bottom_navigation_height)
            } else {
                windowSize.y / 2
            }
            llEmpty.applyBottomInset()
        }

        if ((screen == Screen.USER_PROJECTS || screen == Screen.USER_PDFS) && bCreate != null) {
            bCreate.setOnClickListener {
                // With both the create tab and templates available, the click switches to the
                // CREATE drawer item. Otherwise it opens the video part options (video app) or the
                // create picker, tagged with this fragment's hash as the caller id.
                if (!hidesCreateTab && !hidesTemplates) {
                    EventBus.getDefault().post(DrawerItem.CREATE)
                } else {
                    toolbarActivity?.let { activity ->
                        val fragment = (if (isVideoApp) DialogScreen.VIDEO_PART_OPTIONS else DialogScreen.CREATE_PICKER).create()
                        fragment.setCallerId(hashCode().toLong())
                        activity.showDialog(fragment)
                    }
                }
            }
        }

        // Drag-to-folder is wired only when folderDropMode allows it, which keeps drops out of
        // search, video and other-company views.
        if (folderDropMode > 0) {
            dragListener = FolderDropAndScrollOnDragListener(this)
            recyclerView.setOnDragListener(dragListener)
        }

        if (scheduleFlow) {
            toolbarActivity?.setToolbarTitle(resString(R.string.select_a_project_you_want_to_post))
        }
    }

    override fun onBottomInsetChanged(bottomInset: Int) {
        dragListener?.bottomInset = bottomInset
    }

    /**
     * View type -2 gives a folder row. In schedule flow, non-ad rows other than -1 use
     * ProjectViewHolder with parent = true. Everything else goes to the base class.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Labeled> = when {
        viewType == -2 -> FolderViewHolder(v)
        viewType != -1 && scheduleFlow && !isAd(viewType) -> ProjectViewHolder(this, v, parent = true)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * The video app never refreshes here, because its list comes from local preferences.
     */
    override fun canRefreshNow(): Boolean = !isVideoApp && canRefresh()

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            onVisible()
        } else {
            // Hiding the screen ends any open action mode, which also resets the toolbar through
            // onDestroyActionMode.
            actionMode?.finish()
        }
    }

    override val layoutId: Int
        get() = if (screen != Screen.USER_PROJECTS && screen != Screen.USER_PDFS) super.layoutId
        else R.layout.fragment_user_projects

    override val emptyMessageResId: Int
        get() {
            // Returns 0, meaning no message, until the current dataKey has been cached, so nothing
            // shows before the first load.
            if (!Cache.projects.containsKey(dataKey)) {
                return 0
            }
            // For the user's own company with no search, the message is "this folder is empty"
            // only when the folder list cached for this folder is known and empty. Example key for
            // folder 7: "Folder_<screenId>_<activeCompanyId>_7". Searches and other companies show
            // "no results".
            return if (searchQuery.isEmpty() && companyId == userCompanyId) {
                val key = if (folderId > 0L) {
                    "Folder_" + ScreenId.forScreen(Screen.PROJECT_FOLDERS) + "_" + activeCompanyId + "_" + folderId
                } else {
                    ScreenId.forScreen(Screen.PROJECT_FOLDERS) + "_" + activeCompanyId
                }
                if (Cache.projectFolders[key]?.isEmpty() == true) R.string.this_folder_is_empty else 0
            } else {
                R.string.no_results
            }
        }

    override val folderDropMode: Int
        get() = if (screen != Screen.USER_PROJECTS && screen != Screen.USER_PDFS || searchQuery.isNotEmpty() ||
            companyId != userCompanyId || isVideoApp
        ) 0 else 1

    override fun onItemRemoved(item: Labeled) {
        super.onItemRemoved(item)
        // Keeps pdfProjects in step with the list. The empty layout then uses the same
        // root-and-empty check as setItems.
        if ((item as? Project)?.isRawPdf == true) {
            pdfProjects.remove(item)
        }
        if (searchQuery.isEmpty() && folderId <= 0L && isEmpty() && Cache.projectFolders.values.all { it.isEmpty() }) {
            view?.findViewById<LinearLayout>(R.id.llEmpty)?.visibility = View.VISIBLE
            if (userVisible) {
                Event("cmdHideFab").post(0L)
            }
        }
    }

    override fun parseProject(dataKey: String, json: JSONObject): Project? {
        // Each design that has an encoded id is passed to cacheJson under its design endpoint URL
        // before parsing.
        if (json.has("encoded_id")) {
            cacheJson(
                Server.API.baseUrl() + "brand/companies/%1\$s/designs/%2\$s".format(activeCompanyId, json.getString("encoded_id")),
                json
            )
        }
        val project = json.toProject()
        // Templates are dropped from this list. Every other parsed project is marked as a company
        // project.
        if (project != null && !project.isTemplate) {
            project.isCompanyProject = true
            return project
        }
        return null
    }

    override fun updateOrInsertProject(item: Labeled, updateList: Boolean) {
        // Acts only on items that belong to the current view: matching the search when one is
        // active, and in the open folder. Anything else is ignored.
        if ((searchQuery.isEmpty() || item.title.matchesQuery()) && item.folderId == folderId) {
            val matching = { other: Labeled -> other == item }
            val rawPdf = (item as? Project)?.isRawPdf == true
            val alreadyInList = rawPdf && listItems.contains(item)
            // Insert position by type. A video project goes at 0, or at 1 after a header. A raw
            // PDF goes before the first project. Anything else goes before the first non-raw-PDF
            // project. A miss (-1) becomes the end of the list.
            val firstPosition = {
                val index = if (item is VideoProject) {
                    if (listItems.firstOrNull()?.let { isHeaderItem(it) } == true) 1 else 0
                } else if (rawPdf) {
                    listItems.indexOfFirst { !isHeaderItem(it) && it is Project }
                } else {
                    listItems.indexOfFirst { !isHeaderItem(it) && (it as? Project)?.isRawPdf == false }
                }
                if (index <= -1) listItems.size else index
            }
            // updateOnly covers Projects not in knownProjects, except raw PDFs while PDF projects
            // are enabled. Such items may be updated or moved but never added.
            val updateOnly = item is Project && !knownProjects.contains(item) && (!item.isRawPdf || !pdfProjectsEnabled())

            // Four cases. Without updateList, an item is updated in place, and added at
            // firstPosition only if it is not updateOnly. With updateList, an existing item is
            // moved to firstPosition. A non-updateOnly item is added when it is missing, and only
            // a fresh add scrolls to the top.
            if (!updateList && updateOnly) {
                updateItem(item, matching)
            } else if (!updateList) {
                val position = firstPosition()
                if (!updateItem(item, matching)) {
                    add(position, item)
                }
            } else if (updateOnly) {
                val position = firstPosition()
                if (moveItem(item, position, matching)) {
                    smoothScrollTo(toAdapterPosition(position))
                }
            } else {
                val position = firstPosition()
                var added = true
                if (moveItem(item, position, matching)) {
                    added = false
                } else {
                    add(position, item)
                }
                if (added) {
                    smoothScrollTo(0)
                }
            }

            // A raw PDF shown for the first time is recorded at the front of pdfProjects.
            if (!updateOnly && rawPdf && !alreadyInList) {
                pdfProjects.add(0, item as Project)
            }

            view?.findViewById<LinearLayout>(R.id.llEmpty)?.visibility = View.GONE
        }
    }

    /**
     * In schedule flow, result 6003 resets the UI and, on RESULT_OK, finishes the hosting
     * activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (scheduleFlow && requestCode == 6003) {
            resetUi()
            if (resultCode == Activity.RESULT_OK) {
                lifecycleActivity?.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreSearchState(arguments, savedInstanceState)
        scheduleFlow = arguments?.getBoolean("argScheduleFlow") == true
        scheduleDateTime = arguments?.getSerializable("argDateTime") as? LocalDate
        if (companyId == userCompanyId) {
            // Any stack saved for this screen is copied in, then this fragment's own stack
            // replaces the cache entry. Later pushes and pops are then visible through
            // Cache.folderStacks.
            Cache.folderStacks[screen.toString()]?.let { folderStack.addAll(it) }
            Cache.folderStacks[screen.toString()] = folderStack
        }
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        toolbarActivity?.toggleCollapsedToolbar(false)
    }

    /**
     * While hidden, every event goes straight to the base class and none of the handling below
     * runs.
     */
    override fun onEventMainThread(event: Event) {
        if (hidden) {
            super.onEventMainThread(event)
            return
        }

        when (event.type) {
            "cmdShowParentProjectFolder" -> {
                // Every non-hidden instance pops one level and reloads. Only the instance whose
                // hash matches re-posts cmdShowProjectFolders, with the parent title (null at the
                // root) and the new folderId in the delay field.
                folderStack.pop()
                refreshFromCache()
                refreshFromNetwork()
                if (event.id == hashCode()) {
                    val title = if (!folderStack.empty()) folderStack.peek().title else null
                    Event("cmdShowProjectFolders", title, delay = folderId).post(0L)
                }
            }
            "cmdLoadedProjectFolders" -> {
                // Reloads from cache when this fragment's folder list finished loading while the
                // project list is still empty, so the empty state is recomputed with the folder
                // data.
                if (event.id == hashCode() && isLoaded() && isEmpty() && folderDropMode > 0) {
                    refreshFromCache()
                }
            }
            "cmdPdfImportSuccess" -> {
                val status = event.item as PdfImportStatus?
                if (status?.event == "cmdPdfImportSuccess" && status.action != FileAction.REPLACE_MISSING_FONTS) {
                    removeItems { (it as? Project)?.endpointUrl == status.url }
                    if (status.action != null) {
                        refreshNow()
                    }
                }
                super.onEventMainThread(event)
            }
            "cmdFabPressed" -> {
                // The empty-state button posts this event, and it ends in a click on the create
                // button, so both paths share one handler.
                if (userVisible) {
                    view?.findViewById<View>(R.id.bCreate)?.callOnClick()
                }
            }
            "cmdPdfConvertSuccess" -> {
                val status = event.item as PdfImportStatus?
                if (status != null && !status.cancelled) {
                    findOrAddProject(status.url)
                }
                super.onEventMainThread(event)
            }
            "cmdExecuteAction" -> {
                // Handles only events addressed to this fragment. A schedule action on actionItem
                // needs scheduler access, otherwise the unlock screen opens. Each known CreateFlow
                // returns early, and unknown values go to the base class.
                if (event.id == hashCode()) {
                    scheduleDateTime = null
                    val value = event.item
                    val item = actionItem
                    if ((value as? Action) == Action.SCHEDULE && item != null) {
                        if (canSchedule) {
                            schedule(item as Project)
                        } else {
                            lifecycleActivity.showUnlockScreen("Unlock scheduler from projects")
                        }
                        return
                    }
                    when (value as? CreateFlow) {
                        // SOCIAL restricts format selection to pixel units, and PRINT restricts it
                        // to cm, mm and in.
                        CreateFlow.SOCIAL -> {
                            startActivity(lifecycleActivity?.let {
                                Intents.createIntent(it, FormatSelectionActivity::class.java, "UNITS" to arrayOf("px"))
                            })
                            return
                        }
                        CreateFlow.PRINT -> {
                            startActivity(lifecycleActivity?.let {
                                Intents.createIntent(it, FormatSelectionActivity::class.java, "UNITS" to arrayOf("cm", "mm", "in"))
                            })
                            return
                        }
                        CreateFlow.VIDEO -> {
                            toolbarActivity?.let { activity ->
                                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                                fragment.setCallerId(hashCode().toLong())
                                activity.showDialog(fragment)
                            }
                            return
                        }
                        CreateFlow.IMPORT_PDF -> {
                            Event("cmdShowPdfImportOptions").post(0L)
                            return
                        }
                        CreateFlow.CONVERT -> {
                            Event("cmdShowConvertScreen").post(0L)
                            return
                        }
                        CreateFlow.ADD_FOLDER -> {
                            // The folder id is captured before the dialog, so the new folder goes
                            // into the folder open at that moment even if the user navigates away.
                            val folderId = folderId
                            // The callback returns null after starting the request for a non-empty
                            // name, and R.string.add_name for an empty one.
                            input(R.string.add_new_folder, R.string.name, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) { name ->
                                if (name.isNotEmpty()) {
                                    val joParams = JSONObject().put("name", name)
                                    // A parent folder is sent only below the root. A folder
                                    // created at the root has no "folder" field.
                                    if (folderId != 0L) {
                                        joParams.put("folder", folderId)
                                    }
                                    setProgress(View.VISIBLE)
                                    FirestarterK<JSONObject>(
                                        lifecycleActivity,
                                        "brand/companies/%s/designs-folders".format(activeCompanyId),
                                        joParams.toJsonRequestBody(),
                                        Server.API.baseUrl()
                                    ) { response ->
                                        setProgress(View.GONE)
                                        if (response.result != null) {
                                            Event("cmdRefreshProjectFolders").post(0L)
                                        } else {
                                            showError()
                                        }
                                    }
                                    null
                                } else {
                                    R.string.add_name
                                }
                            }
                            return
                        }
                        else -> {
                        }
                    }
                    super.onEventMainThread(event)
                }
            }
            "cmdBrandKitElementSelected" -> {
                // Only picks made for IMAGE_FOR_VIDEO that carry a media URL become video
                // projects.
                if (event.flow == MediaPickingFlow.IMAGE_FOR_VIDEO) {
                    val media = (event.item as? BrandKitAsset)?.media
                    if (media?.url != null) {
                        onMediaSelected(media, true)
                    }
                }
            }
            "cmdUpdateProjects" -> {
                // The instance that posted the update ignores it, because it has already changed
                // its own list.
                if (event.id != hashCode()) {
                    refreshFromCache()
                }
            }
            "cmdUpdateParentIdOfElement" -> {
                val item = event.item as? Labeled
                if (item != null && listItems.contains(item) && isLifecycleSufficient) {
                    Analytics.track("Drop project")
                    // The target is the folder carried in the event, or else the parent of the
                    // current folder. Example: stack [A, B] gives A. Stack [A] gives index -1, so
                    // null, which means the root (id 0).
                    val folder = event.extra as? ProjectFolder ?: folderStack.getOrNull(folderStack.size - 2)
                    val newFolderId = folder?.id ?: 0L
                    // Projects with isRawPdf false are moved on the server with a PATCH, sending
                    // JSON null for the root. On success the source and target caches are dropped,
                    // the row is removed, and other instances are told to reload.
                    if ((item as? Project)?.isRawPdf == false) {
                        setProgress(View.VISIBLE)
                        val dataKey = dataKey
                        val company = activeCompanyId
                        // The target key is built the same way as the folder form of dataKey, with
                        // the folder id appended only below the root.
                        val newDataKey = if (newFolderId != 0L) {
                            "Folder_" + super.dataKey + "_" + companyId + "_" + company + "_" + newFolderId
                        } else {
                            super.dataKey + "_" + companyId + "_" + company
                        }
                        val path = "brand/companies/%1\$s/designs/%2\$s".format(company, item.id.toString())
                        val joParams = JSONObject()
                        if (newFolderId != 0L) {
                            joParams.put("folder", newFolderId)
                        } else {
                            joParams.put("folder", JSONObject.NULL)
                        }
                        FirestarterK<JSONObject>(
                            lifecycleActivity,
                            path,
                            joParams.toJsonRequestBody(),
                            Server.API.baseUrl(),
                            method = MethodType.PATCH
                        ) { response ->
                            setProgress(View.GONE)
                            if (response.result != null) {
                                Cache.projects.remove(dataKey)
                                Cache.projects.remove(newDataKey)
                                remove(listItems.indexOf(item))
                                toast(R.string.finished)
                                Event("cmdUpdateProjects", hashCode()).post(0L)
                            } else {
                                showError()
                            }
                        }
                        return
                    }
                    // Items stored on the device are moved without a request. Video projects are
                    // re-saved. A raw PDF's URL moves to the front of prefsKeyPdfUrls, and its
                    // folder id is stored per path with a synchronous commit.
                    item.folderId = newFolderId
                    val videoProject = item as? VideoProject
                    if (videoProject != null) {
                        videoProject.save(true)
                    } else if (item is Project) {
                        item.folderId = newFolderId
                        pdfProjects.remove(item)
                        val prefs = userPrefs
                        val pdfUrls = prefs.getObject("prefsKeyPdfUrls", object : TypeToken<MutableList<String>>() {})
                        pdfUrls.remove(item.endpointUrl)
                        pdfUrls.add(0, item.endpointUrl)
                        prefs.editor
                            .putLong("prefsKeyPdfFolderIdForPath_" + item.path, newFolderId)
                            .putObject("prefsKeyPdfUrls", pdfUrls)
                            .commit()
                    }
                    remove(listItems.indexOf(item))
                    toast(R.string.finished)
                    Event("cmdUpdateProjects", hashCode()).post(0L)
                }
            }
            "cmdProjectFoldersEmptyChanged" -> {
                // Reloads when this fragment's folders switch between empty and non-empty, because
                // emptyMessageResId and the empty layout depend on them.
                if (event.id == hashCode() && isLoaded()) {
                    refreshFromCache()
                }
            }
            "cmdProjectFolderSelected" -> {
                // Every non-hidden instance pushes the chosen folder, and then both the cache and
                // the network are reloaded for the new dataKey.
                folderStack.push(event.item as ProjectFolder)
                refreshFromCache()
                refreshFromNetwork()
            }
            "cmdNotifyProjectsChanged" -> notifyItemsChanged()
            "cmdRefreshProjects" -> {
                if (canRefreshNow()) {
                    refreshNow()
                }
            }
            "cmdMediaSelected" -> {
                val flow = event.flow
                // Only video flows are handled here. IMAGE_FOR_VIDEO tells onMediaSelected that
                // the media is an image.
                if (flow != MediaPickingFlow.VIDEO && flow != MediaPickingFlow.IMAGE_FOR_VIDEO) {
                    return
                }
                onMediaSelected(event.media!!, event.flow == MediaPickingFlow.IMAGE_FOR_VIDEO)
            }
            "cmdPagesSelected" -> {
                // Only the picker opened by schedule matches this key. The first selected page
                // index is used.
                if (event.data == "${pendingScheduleProject?.encodedId}${hashCode()}") {
                    val pageIndex = (event.extra as IntArray).first()
                    val project = pendingScheduleProject!!
                    withSchedulerAccess { openScheduler(project, pageIndex, scheduleDateTime) }
                }
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Searching is allowed once any project or folder is cached, or once the user has created
        // a project. A failure while reading the caches is logged and counts as no content. The
        // method always returns true.
        val hasContent = try {
            Cache.projects.values.any { it.isNotEmpty() } || Cache.projectFolders.values.any { it.isNotEmpty() }
        } catch (t: Throwable) {
            logException(6, t)
            false
        }
        if (hasContent || userPrefs.getFlag("prefsKeyHasCreatedABook")) {
            searchQuery = query
            // A non-empty search clears the folder stack, so results are not limited to the open
            // folder.
            if (query.isNotEmpty() && folderStack.isNotEmpty()) {
                folderStack.clear()
                refreshFromCache()
            }
            refreshFromNetwork()
        }
        return true
    }

    override fun onRefresh() {
        actionMode?.finish()
        pdfProjects.clear()
        // Reloads the list from the preferences
        pdfProjects
        // When folders can take drops, folders are refreshed together with projects.
        if (folderDropMode > 0) {
            Event("cmdRefreshProjectFolders").post(0L)
        }
        super.onRefresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial sets the flag and explains the need for gallery access. A grant reloads the
        // list from cache. An empty result array does neither.
        if (requestCode == 9006) {
            if (grantResults.anyDenied()) {
                galleryPermissionDenied = true
                toast(formatString(R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos, Brand.CURRENT.appName()))
            } else if (grantResults.isNotEmpty()) {
                refreshFromCache()
            }
        }
    }

    override fun onResume() {
        // Permissions granted outside the app, for example in system settings, clear the denial
        // before the list is rebuilt.
        if (galleryPermissionDenied && !isPermissionMissing("android.permission.READ_EXTERNAL_STORAGE") &&
            !isPermissionMissing("android.permission.WRITE_EXTERNAL_STORAGE")
        ) {
            galleryPermissionDenied = false
        }
        super.onResume()
        // Each visible resume re-publishes the folder stack and FAB state and clears the activity
        // title.
        if (userVisible) {
            onVisible()
            lifecycleActivity?.title = ""
            lifecycleActivity?.resetTransitionOverscanInsets()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSearchState(outState)
    }

    override fun onStop() {
        actionMode?.finish()
        super.onStop()
    }

    override fun search(query: String): Boolean = onQueryTextSubmit(query)

    override fun getItemLayoutId(viewType: Int): Int =
        if (viewType != -2) super.getItemLayoutId(viewType) else R.layout.item_folders

    /**
     * Example: "<key>_<companyId>_<activeCompanyId>". The user PDFs screen uses the user projects
     * screen id in place of super.dataKey.
     */
    val baseDataKey: String
        get() = (if (screen != Screen.USER_PDFS) super.dataKey else ScreenId.forScreen(Screen.USER_PROJECTS)) +
                "_" + companyId + "_" + activeCompanyId

    override val folderId: Long
        get() = if (folderStack.empty()) 0L else folderStack.peek().id

    /**
     * True only with PDF projects enabled, outside the video app, for the user's own company, with
     * at least one stored PDF URL.
     */
    fun hasPdfs(): Boolean = pdfProjectsEnabled() && !isVideoApp && companyId == userCompanyId &&
            userPrefs.getObject("prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).isNotEmpty()

    fun isFetchNeeded(): Boolean {
        // Follows the fetchItems chain. Without PDFs it returns false. Before account data loads
        // it returns true. After that it returns true while brand kits are missing, false when
        // units are fetched or not needed, and true otherwise.
        if (!hasPdfs()) {
            return false
        }
        if (projectsRefreshed || Cache.accountDataLoaded) {
            if (!brandKitsFetched && Cache.brandKits.isEmpty()) {
                return true
            }
            if (unitsFetched || !isLoggedIn || userPrefs.contains("paper_measure_unit") || Cache.measureUnit != null) {
                return false
            }
        }
        return true
    }

    val pdfProjects: MutableList<Project>
        get() {
            // When PDF projects are disabled, a new empty list is returned on each read, so
            // additions and removals made through it are not kept.
            if (!pdfProjectsEnabled()) {
                return ArrayList()
            }
            if (pdfProjectsCache.isEmpty()) {
                for (url in userPrefs.getObject("prefsKeyPdfUrls", object : TypeToken<List<String>>() {})) {
                    pdfProjectsCache.add(Project.create(url))
                }
            }
            return pdfProjectsCache
        }

    /**
     * Search takes precedence over folders. Examples: "Search_<base>_<query>", "Folder_<base>_12",
     * or the base key at the root.
     */
    override val dataKey: String
        get() = when {
            searchQuery.isNotEmpty() -> "Search_" + baseDataKey + "_" + searchQuery
            folderId != 0L -> "Folder_" + baseDataKey + "_" + folderId
            else -> baseDataKey
        }

    override fun needsRefresh(): Boolean {
        // For the video app's project screen, the answer depends only on whether video projects
        // are cached. Otherwise a refresh is needed when logged in and the base class asks for
        // one, or when a prerequisite is still pending.
        if (isVideoApp && screen == Screen.USER_PROJECTS) {
            return Cache.videoProjects == null
        }
        return isLoggedIn && super.needsRefresh() || isFetchNeeded()
    }

    /**
     * Uses the same per-id parsing as setItems, but appends the video projects after the cached
     * items.
     */
    override fun cachedItems(): List<Labeled> = if (includeVideoProjects()) {
        val items = super.cachedItems()
        val prefs = userPrefs
        val videoProjects = ArrayList<VideoProject>()
        for (id in prefs.getObject("prefsKeyVideoProjects", object : TypeToken<List<String>>() {})) {
            val project = try {
                val json = prefs.getString("prefsKeyVideoProjectForId_$id", null)
                if (json != null && json != "{}") json.fromJson(object : TypeToken<VideoProject>() {}) else null
            } catch (t: Throwable) {
                logException(6, t)
                null
            }
            if (project != null) {
                videoProjects.add(project)
            }
        }
        (items + videoProjects).toMutableList()
    } else {
        super.cachedItems()
    }

    /**
     * Video projects are excluded in schedule flow. Subclasses may override this.
     */
    open fun includeVideoProjects(): Boolean = !scheduleFlow

    open val companyId: String
        get() {
            // Defaults to userCompanyId on first read. Many checks compare it with userCompanyId
            // to tell the user's own projects from others.
            if (companyIdValue.isEmpty()) {
                companyIdValue = userCompanyId
            }
            return companyIdValue
        }

    fun onMediaSelected(media: Media, fromImage: Boolean) {
        // The completion callback reaches the fragment only through a weak reference, so it does
        // nothing once the fragment is gone.
        val reference = WeakReference(this)
        // Prefers the path of fileUrl, then url, then thumbUrl. When all are null, nothing
        // happens.
        val path = media.fileUrl?.toUri()?.path ?: media.url
        val url = path ?: media.thumbUrl
        if (url != null) {
            reference.get()?.setProgress(View.VISIBLE)
        }
        var heavyProcessing = true
        if (url != null) {
            val activity = reference.get()?.lifecycleActivity
            if (activity != null) {
                VideoProject.addUriToVideoProjectIfReadable(
                    activity,
                    url,
                    fromImage,
                    media.confirmedExtension == "gif" || url.endsWith(".gif", true),
                    { call: Call? ->
                        heavyProcessing = true
                        showProgressDialog(
                            R.string.this_may_take_a_while,
                            if (call != null) R.string.downloading_file else R.string.processing
                        )
                        progressDialog?.setOnDismissListener { call?.cancel() }
                    },
                    { project: VideoProject?, e: Throwable? ->
                        reference.get()?.let { fragment ->
                            if (heavyProcessing) {
                                fragment.progressDialog?.setOnDismissListener(null)
                                fragment.dismissDialog()
                            }
                            fragment.setProgress(View.GONE)
                            // Maps outcomes the same way as the URI import in setItems: open the
                            // project, report a missing file, report an unexpected error, or
                            // report cancellation.
                            if (project != null) {
                                fragment.updateOrInsertProject(project, true)
                                fragment.openProject(project)
                            } else if (e is IOException) {
                                fragment.toast(R.string.the_selected_file_seems_to_be_missing)
                            } else if (e != null) {
                                fragment.lifecycleActivity.showUnexpectedError()
                            } else {
                                fragment.toast(R.string.request_cancelled)
                            }
                        }
                    }
                )
            }
        }
    }

    override fun onSuggestionClick(s: String) {}

    /**
     * Search is turned off only for the FriendProjects subclass.
     */
    override fun hasSearch(): Boolean = this !is FriendProjects

    override fun emptyLayoutId(): Int = R.layout.item_empty_with_action

    override fun searchDelay(): Long = 200L

    override fun usesOptionsMenu(): Boolean = false

    override fun showsFolders(): Boolean = true

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    /**
     * Returning false from onCreateActionMode makes Android abort the action mode.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean = true

    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    /**
     * Disabled by default. When false, pdfProjects is empty, hasPdfs is false and findOrAddProject
     * creates nothing.
     */
    open fun pdfProjectsEnabled(): Boolean = false

    /**
     * Folder rows drop side margins and keep a 4dp bottom margin. The fragment they open receives
     * the current folderId and the title of the top folder, or null at the root.
     */
    inner class FolderViewHolder(v: View) : FoldersViewHolder<Labeled>(this@UserProjects, v) {
        init {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin = 0
                it.rightMargin = 0
                it.bottomMargin = dpToPx(4)
            }
        }

        override val screen: Screen = Screen.PROJECT_FOLDERS

        override fun prepareFragment(fragment: ScreenFragment): ScreenFragment {
            fragment.withArgs("argFolderId" to this@UserProjects.folderId)
            fragment.setRestorationTitle(if (folderStack.empty()) null else folderStack.peek().title)
            return fragment
        }
    }

    /**
     * Its button posts cmdFabPressed, which clicks bCreate. bind shows the button only when
     * emptyActionHidden would return false.
     */
    inner class EmptyViewHolder(v: View) : NoItemsViewHolder(v) {
        val bAction: TextView = v.findViewById(R.id.bAction)

        init {
            bAction.setText(R.string.create_new_project)
            bAction.setOnClickListener { Event("cmdFabPressed").post(0L) }
        }

        /**
         * Clearing hides the button until bind decides again from the current empty message.
         */
        override fun clear() {
            textView.text = null
            bAction.visibility = View.GONE
        }

        override fun bind() {
            super.bind()
            val res = emptyMessageResId
            bAction.visibility = if (res != R.string.this_folder_is_empty && res != 0 ||
                lifecycleActivity !is DrawerActivity
            ) View.GONE else View.VISIBLE
        }
    }
}
