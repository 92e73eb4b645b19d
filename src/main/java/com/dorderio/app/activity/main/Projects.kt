/*
 * Shows a paginated grid of design and video projects, with ad rows mixed in unless the user is
 * premium and ads aren't forced, and sends each cell's buttons to editors, viewers, exports and
 * option dialogs. Pages arrive as JSON through onItemsLoaded into insertProjects. It parses them
 * with the subclass's parseProject, caches them under title with cacheProjects, and shows them
 * through setItems or addItems, which add ad rows with withAds. The options dialog's choice comes
 * back as a cmdExecuteAction event carrying this fragment's hashCode, and it acts on pendingItem,
 * the item whose options were last shown. Template restrictions are kept by template id and passed
 * to later screens, and work that needs storage permission waits in the pending fields until
 * onRequestPermissionsResult resumes it.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Bundle
import android.util.LongSparseArray
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import extensions.addArguments as withArgs
import common.Brand
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.addVideoOrImage
import com.dorderio.app.model.duplicate
import com.dorderio.app.model.elements
import com.dorderio.app.model.extension
import com.dorderio.app.model.setSize
import com.dorderio.app.model.uniqueTitle
import com.dorderio.app.model.cacheProjects
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.getPaginationDataFor
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.allowsPrinting
import com.dorderio.app.utilities.blockedByLimits
import com.dorderio.app.utilities.checkConnection
import com.dorderio.app.utilities.activeCompanyIdString as companyId
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.fetchMoreApps as fetchFolders
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.forceAds
import com.dorderio.app.utilities.getMimeType
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.importPdfWithDefaults
import com.dorderio.app.utilities.getBooleanOrTrue as isFunctionAllowed
import com.dorderio.app.utilities.isPremium as isPremiumUser
import com.dorderio.app.utilities.mapJsonObjectsTo as jsonArrayMapNotNull
import com.dorderio.app.utilities.toRequestBody as jsonBody
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.printingEnabled
import com.dorderio.app.utilities.showErrorDialog
import com.dorderio.app.utilities.toastUnexpectedError as showErrorToast
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.viewFile
import com.dorderio.app.utilities.withFormats
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.openScreen
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.containsItem
import com.dorderio.core.base.recycler.onDataLoaded
import com.dorderio.core.base.recycler.removeItemsIf
import com.dorderio.core.base.recycler.scrollTo
import com.dorderio.core.base.recycler.span
import com.dorderio.core.base.recycler.updateOrInsertItem
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.assertFragmentPermissions
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.runForScreen as runAsync
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.dynamic.VideoAssemblyService
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.ConfigLoader as Endpoints
import common.ScreenId as ScreenKey
import common.defaultPrefs
import common.key
import resources.dimen as dimenPx
import ui.doOnApplyInsets
import resources.dp
import resources.getString as formattedString
import common.getObject as getFromPrefs
import common.remove as removeFromPrefs
import resources.getString as resString
import java.io.IOException
import logging.log
import logging.logException
import com.dorderio.app.model.AdItem
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.PaginationData
import com.dorderio.app.model.RestrictedTemplate
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import extensions.isViewAlive
import extensions.argumentsOf as requireArgs
import ui.setCallerId
import com.dorderio.core.util.toolbarActivity
import views.setPaddingBottom

/**
 * Base for project lists. Subclasses supply screen and parseProject and may change the folder, the
 * bottom padding, the inset handling and the endpoint. The class is its own ad list and the cells'
 * delegate, so cell presses come back into the cell*Press methods here.
 */
@JvmDefaultWithoutCompatibility
abstract class Projects : PaginatedRecyclerScreenFragment<ListItem>(), OurAdList<ListItem>, ProjectViewHolder.CellDelegate {
    companion object {
        const val NO_VALUE = 0
    }

    /**
     * Ad row cell. Its remove button shows a toast naming the pro tier and opens the upgrade
     * screen. The button's frame is hidden when the ad is itself an upgrade ad.
     */
    class AdRowViewHolder(list: OurAdList<ListItem>, view: View) : OurAdList.AdViewHolder<ListItem>(list, view) {
        val flRemove: View = view.findViewById(R.id.flRemove)

        init {
            view.findViewById<View>(R.id.bRemove).setOnClickListener {
                // recycler and activity may both be gone by the time of the click; then the click
                // does nothing.
                recycler?.activity?.let { activity ->
                    activity.showContextToast(formattedString(R.string.upgrade_s_to_remove_ads, Brand.proName()))
                    activity.openUpgrade("Remove ads")
                }
            }
        }

        override fun bind(position: Int, item: ListItem) {
            super.bind(position, item)

            // An ad with no type, or any type other than "upgrade", keeps the remove button
            // visible.
            flRemove.visibility = if (ad?.type == "upgrade") View.GONE else View.VISIBLE
        }
    }

    /**
     * Set when options are shown, and replaced when an event brings a newer copy of the same
     * project. cmdExecuteAction acts on it, and the permission callback clears it.
     */
    var pendingItem: ListItem? = null
    /**
     * The format to export once storage permission is granted; it stays null when the waiting
     * action is a merge or a video save.
     */
    var pendingExportFormat: ExportFormat? = null
    /**
     * True when the permission callback should open the merge screen instead of exporting
     * pendingExportFormat.
     */
    var pendingMerge = false
    /**
     * Export flag for a video save that waits on permission; the callback passes it to save again
     * after a grant.
     */
    var pendingExportFlow = false

    /** The item whose options are shown, which the chosen action applies to; see [pendingItem]. */
    val actionItem: ListItem? get() = pendingItem

    /** The projects this list has cached from the server (empty before the first load). */
    val knownProjects: List<Project> get() = Cache.projectsByKey[title].orEmpty()

    /**
     * Template permission JSON, looked up by the project's templateId everywhere in this class. It
     * is filled by cellMorePress and cmdRestrictionsLoaded and sent as argRestrictions to the
     * viewer, export and page order screens.
     */
    val restrictionsByProjectId = LongSparseArray<JSONObject>()
    /**
     * Restricted templates by their templateId. Only cmdRestrictedTemplateLoaded fills this map,
     * and only showPageOrder reads it.
     */
    val restrictedTemplatesByProjectId = LongSparseArray<RestrictedTemplate>()

    abstract override val screen: Screen

    /**
     * The key the list's projects are cached and shown under: its [dataKey] (a user's list keys each folder and
     * search apart), which a page fetched for another key is checked against ([insertProjects])
     */
    override val title: String
        get() = dataKey

    /** The server path the feed's pages load from; a feed that pages through its own sets it */
    open var loadMoreEndpoint: String = ""

    /** The screen the list is shown as, for the screens that name it (a user's profile) */
    open fun getScreenRef(): ScreenKey? = screen

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Registers this recycler under the screen's key.
        projects.projectList.set(recyclerView, screen.key)

        // pendingPreviews is shared by all holders, so marks left by an earlier view are dropped
        // on each new view.
        ProjectViewHolder.pendingPreviews.clear()

        // Sets 4dp on every side. In a drawer activity the bottom also clears the bottom
        // navigation height, plus 64dp when isBottomNavPadded is true, added to the 4dp already
        // set.
        val padding = dp(4)
        recyclerView.setPadding(padding, padding, padding, padding)
        if (activity is DrawerActivity) {
            recyclerView.run {
                setPaddingBottom(
                    dimenPx(R.dimen.bottom_navigation_height) +
                            (if (isBottomNavPadded) dp(64) else 0) +
                            paddingBottom
                )
            }
        }

        // Each inset change passes the bottom system inset to onBottomInsetChanged, which does
        // nothing here.
        recyclerView.doOnApplyInsets { insets ->
            onBottomInsetChanged(insets.systemWindowInsetBottom)
        }

        // Asks for page 1 on every view creation; loadPageIfNeeded decides whether a load is
        // needed.
        loadPageIfNeeded(1)
    }

    /**
     * Items without ad rows; every cacheProjects call here builds on this, so ads never enter the
     * project cache.
     */
    open val entriesWithoutAds: List<ListItem> get() = items.filter { !it.isAd }

    open val isBottomNavPadded: Boolean get() = false
    /**
     * 0 is also the value that DUPLICATE treats as "no folder" when it builds its request.
     */
    open val folderId: Long get() = 0L

    open fun onBottomInsetChanged(bottomInset: Int) {}

    override fun isClickBlocked(position: Int, item: ListItem): Boolean = false

    /**
     * Edit entry point for any cell. A video project opened with argAddUriToVideoProject either
     * takes the media as a sticker in the editor or first gets it added as a part. Other video
     * projects open the editor directly. Design projects open only when blockedByLimits allows it:
     * raw PDFs are imported with the editor opened, and the rest open the design editor.
     */
    override fun cellEditPress(item: ListItem) {
        if (item is VideoProject) {
            if (arguments?.containsKey("argAddUriToVideoProject") == true) {
                if (requireArgs(this).getBoolean("argAsSticker")) {
                    // Sticker mode: openVideoEditor copies the media arguments into the intent
                    // itself, so nothing is processed here.
                    findProjectViewHolder(item)?.let { vh ->
                        openVideoEditor(item, vh.itemView)
                    }
                } else {
                    // Records whether the dialog was switched to downloading or processing, so
                    // onFinish dismisses it only in that case.
                    var heavyProcessing = false

                    setProgress(0)
                    // If the fragment is detached this returns before the argument is removed
                    // below, so the media is still pending for the next edit.
                    item.addVideoOrImage(
                            activity ?: return,
                            requireArgs(this).getString("argAddUriToVideoProject")!!,
                            requireArgs(this).getBoolean("argFromImage"),
                            requireArgs(this).getBoolean("argFromGif"),
                            onDownloadOrProcessStart = { call ->
                                heavyProcessing = true

                                updateProgressDialog(
                                        R.string.this_may_take_a_while,
                                        if (call != null) R.string.downloading_file
                                        else R.string.processing
                                )

                                // Cancel the worker on cancellation
                                progressDialog?.setOnDismissListener { call?.cancel() }
                            },
                            onFinish = { part, e ->
                                if (heavyProcessing) {
                                    // The dismiss listener is cleared first, so dismissing the
                                    // dialog after completion cannot cancel the finished call.
                                    progressDialog?.setOnDismissListener(null)
                                    dismissDialog()
                                }

                                setProgress(8)

                                when {
                                    // A new part opens the editor with the part serialized as
                                    // argVideoPart. An IOException means the picked file is
                                    // missing, any other error shows a dialog, and no part with no
                                    // error counts as cancelled.
                                    part != null -> {
                                        findProjectViewHolder(item)?.let { vh ->
                                            openVideoEditor(item, vh.itemView) { intent ->
                                                intent.putExtra("argVideoPart", toJsonString(part))
                                            }
                                        }
                                    }
                                    e is IOException -> showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
                                    e != null -> showErrorDialog(activity)
                                    else -> showFragmentToastRes(R.string.request_cancelled)
                                }
                            }
                    )
                }

                // Removed so that later edits of any video project take the plain editor path.
                requireArgs(this).remove("argAddUriToVideoProject")
            } else {
                findProjectViewHolder(item)?.let { vh ->
                    openVideoEditor(item, vh.itemView)
                }
            }
        } else if (item is Project && !blockedByLimits(activity)) {
            // Raw PDFs go through import first and open the editor afterwards, instead of going
            // straight to the design editor.
            if (item.isRawPdf()) {
                toolbarActivity(this)?.importPdfWithDefaults(item, "projects_screen", openEditor = true)
            } else {
                // Needs the cell's holder on screen; when there is none, the press does nothing.
                findProjectViewHolder(item)?.let { vh ->
                    val intent = activity?.intentFor<DesignEditorActivity>("argProject" to toJsonString(item))
                    activity?.let { currentActivity ->
                        startActivity(
                            intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity, vh.coverImage, item.encodedId).toBundle()
                        )
                    }
                }
            }
        }
    }

    override fun setItems(items: Collection<ListItem>?) {
        // Ad rows are woven in before the base class shows the list. A null collection stays null.
        super<PaginatedRecyclerScreenFragment>.setItems(items?.let { withAds(it, true) })

        // Recaches the visible non-ad projects under title, so the memory cache matches what is
        // shown.
        cacheProjects(title, entriesWithoutAds.filterIsInstance<Project>().toMutableList())
    }

    override fun insertItems(position: Int, items: Collection<ListItem>) {
        // Recaches after an insert, which the VideoAction.DUPLICATE copy relies on. addItems does
        // not recache, because insertProjects caches an appended page itself.
        super.insertItems(position, items)

        cacheProjects(title, entriesWithoutAds.filterIsInstance<Project>().toMutableList())
    }

    override fun addItems(items: Collection<ListItem>) {
        super<PaginatedRecyclerScreenFragment>.addItems(withAds(items, false))
    }

    /**
     * Gap between ads in items: the pref value (default 5) times span, for example 5 × 2 = 10 with
     * two columns. It is 0 for premium users without forced ads.
     */
    override fun getAdInterval(): Int =
        if (isPremiumUser() && !forceAds()) 0 else defaultPrefs().getInt("prefsKeyProjectsAdRowInterval", 5) * span

    override fun getFirstAdPosition(): Int =
        if (isPremiumUser() && !forceAds()) defaultPrefs().getInt("prefsKeyProjectsAdRowInterval", 3) else 0

    /**
     * Ads need a non-premium user (or forced ads) and the prefsKeyProjectsAdsEnabled pref, which
     * defaults to true.
     */
    override fun showsAds(): Boolean =
        (!isPremiumUser() || forceAds()) && defaultPrefs().getBoolean("prefsKeyProjectsAdsEnabled", true)

    override fun getAdPositions(): IntArray? = null

    /**
     * Ad rows are Project objects carrying an adIndex; -1 marks a real project, which is what isAd
     * checks.
     */
    override val ListItem.adPosition: Int get() = adIndex ?: -1

    val ListItem.isAd: Boolean get() = adPosition != -1

    @get:JvmName("adOfItem")
    val ListItem.ad: AdItem? get() = adContent

    override fun getAd(item: ListItem): AdItem? = item.ad

    /**
     * An ad row is an empty Project holding the ad's position and content, so ads share the
     * ListItem list with projects.
     */
    override fun createAdItem(position: Int, ad: AdItem): ListItem = Project().apply {
        adIndex = position
        adContent = ad
    }

    val adScreen: ScreenKey get() = screen

    fun getItemsPerRow() = span

    fun isAdAt(position: Int): Boolean = items[position].isAd

    /**
     * Video projects get type 1, ad rows 100 and design projects 0; getItemLayout and
     * createViewHolder map these back. The VideoProject check runs first.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position] is VideoProject)
            return 1

        if (items[position].isAd)
            return 100

        return 0
    }

    /**
     * Types -1 and -2 fall to the last branch, which calls the base method but uses
     * progress_pagination. Every other non-ad type is a project cell, with the video layout for
     * type 1.
     */
    override fun getItemLayout(viewType: Int): Int =
        when {
            isAdViewType(viewType) -> R.layout.item_our_ad_project
            viewType != -2 && viewType != -1 -> if (viewType == 1) R.layout.item_project_video else R.layout.item_project
            else -> {
                super<PaginatedRecyclerScreenFragment>.getItemLayout(viewType)
                R.layout.progress_pagination
            }
        }

    /**
     * Mirrors getItemLayout. Both project layouts share ProjectViewHolder, and -1 and -2 get the
     * base class's holder.
     */
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<ListItem> {
        return when {
            isAdViewType(viewType) -> AdRowViewHolder(this, view)
            viewType != -2 && viewType != -1 -> ProjectViewHolder(this, view)
            else -> super<PaginatedRecyclerScreenFragment>.createViewHolder(view, viewType)
        }
    }

    override fun retainsItems() = true

    override fun allowsPagination() = true

    override fun refreshesOnResume() = true

    override fun onNewPageLoaded() {
        // Tells refresh2Pages whether the pagination is still at page 0.
        refresh2Pages(getPaginationData(this).currentPage == 0)
    }

    /**
     * When Cache.folders is still null, the folders are fetched first and the base refresh runs in
     * the fetch callback.
     */
    override fun refreshFromNetwork() {
        if (Cache.folders != null) {
            super<PaginatedRecyclerScreenFragment>.refreshFromNetwork()
        } else {
            activity?.fetchFolders { _ ->
                super<PaginatedRecyclerScreenFragment>.refreshFromNetwork()
            }
        }
    }

    /**
     * Form for a page request: nextpage is "0" on refresh, and otherwise the stored currentPage as
     * text.
     */
    fun paginationFormBuilder(refresh: Boolean): FormBody.Builder =
        FormBody.Builder().add("nextpage", if (refresh) "0" else getPaginationData(this).currentPage.toString())

    /**
     * Uses the memory cache first, then the list saved in user prefs under the data key plus the
     * user key. The stored list goes into Cache.projectsByKey, with its pagination copied, only
     * when saved pagination exists and isn't "{}". Without pagination the list is still returned
     * but not kept in memory. Any failure deletes the stored list and returns an empty list.
     */
    override fun getCachedProjects(): List<ListItem> {
        val dataKey = title

        return Cache.projectsByKey[dataKey] ?: try {
            val stored = getFromPrefs(
                    userPrefs(),
                    "prefsKeyProjectsCacheFor_" + dataKey + Cache.userKey(),
                    object : TypeToken<List<Project>>() {}
            )

            if (stored.isNotEmpty()) {
                val paginationKey = "prefsKeyProjectsPaginationDataFor" + dataKey + Cache.userKey()
                var pagination: PaginationData? = null
                try {
                    val json = userPrefs().getString(paginationKey, null)
                    // "{}" is handled like a missing entry, which leaves pagination null and skips
                    // adoption.
                    if (json != null && json != "{}")
                        pagination = json.deserialize(object : TypeToken<PaginationData>() {})
                } catch (e: Throwable) {
                    // A broken pagination entry is only logged; the stored list is still returned.
                    log(6, e)
                }

                if (pagination != null) {
                    @Suppress("UNCHECKED_CAST")
                    (Cache.projectsByKey as MutableMap<String, List<Project>>)[dataKey] = stored
                    // Copies the fields into the object that getPaginationDataFor returns, rather
                    // than replacing that object.
                    with(getPaginationDataFor(dataKey)) {
                        numberOfPages = pagination.numberOfPages
                        currentPage = pagination.currentPage
                        numberOfResults = pagination.numberOfResults
                        key = pagination.key
                    }
                }
            }

            stored
        } catch (e: Throwable) {
            logException(e)

            // The unreadable entry is removed so the next call doesn't fail on it again.
            removeFromPrefs(userPrefs(), "prefsKeyProjectsCacheFor_" + dataKey + Cache.userKey())

            emptyList()
        }
    }

    /** A page of projects came from the server: they are shown ([insertProjects]) */
    override fun onItemsLoaded(refresh: Boolean, dataKey: String, array: JSONArray) = insertProjects(refresh, dataKey, array)

    /**
     * Parses each JSON object with parseProject and drops nulls; when appending, it also drops ids
     * already listed. A refresh clears the recycler for dataKey and replaces the cache. An append
     * extends the cached list only if one exists. Only a page for the current title reaches the
     * visible items and the next-page check, so a late page for another key only updates that
     * key's cache.
     */
    open fun insertProjects(refresh: Boolean, dataKey: String, array: JSONArray?) {
        if (array != null) {
            val projects = ArrayList<Project>()
            jsonArrayMapNotNull(array, projects) { joProject: JSONObject ->
                val project = parseProject(dataKey, joProject)
                // Example: appending a page with ids 7 and 9 while 7 is listed keeps only 9. On a
                // refresh both are kept, since the list is cleared.
                if (project == null || !refresh && containsItem(project) { it is Project && it.id == project.id })
                    null
                else
                    project
            }

            if (refresh) {
                clearRv(dataKey)

                // Cached before setItems, which then recaches the same projects from the visible
                // list.
                cacheProjects(dataKey, projects.toMutableList())

                if (dataKey == title)
                    setItems(projects)
            } else {
                val cached = Cache.projectsByKey[dataKey]
                if (cached != null) {
                    // The cached list is extended in place and then saved.
                    cached.addAll(projects)
                    cacheProjects(dataKey, cached)
                }

                if (dataKey == title)
                    addItems(projects)
            }
        }

        // Called even when array is null, so a failed page still reports that loading ended.
        onDataLoaded()
        if (dataKey == title)
            checkForNewPage()
    }

    override fun onResume() {
        // Read before super.onResume runs, so the check uses the state from before the resume.
        // When it was on, the cached projects replace the items.
        val hasResults = isPagingEnabled
        super<PaginatedRecyclerScreenFragment>.onResume()

        if (hasResults) {
            val projects = getCachedProjects()

            if (projects.isNotEmpty())
                setItems(projects)
        }
    }

    /**
     * The subclass turns one server object into a project, or returns null to drop it; dataKey
     * names the list the page belongs to.
     */
    abstract fun parseProject(dataKey: String, joProject: JSONObject): Project?

    fun findProjectViewHolder(item: ListItem): ProjectViewHolder? {
        val position = toAdapterPosition(items.indexOf(item))
        // Returns null when the item isn't listed, the view is gone, or the holder at that
        // position isn't a laid-out ProjectViewHolder.
        return if (position >= 0 && isViewAlive(this))
            recyclerView.findViewHolderForAdapterPosition(position) as? ProjectViewHolder
        else
            null
    }

    /**
     * Opens the video editor by project id. In sticker mode the pending media URI, its extension
     * and the sticker flag are copied in, and then block adds its own extras. With a view, the
     * cover image (or the view itself) is the shared element, named by the project id.
     */
    fun openVideoEditor(project: VideoProject, view: View? = null, block: ((Intent) -> Unit)? = null) {
        val intent = activity?.intentFor<VideoEditorActivity>("argProjectId" to project.id)

        if (intent != null) {
            if (arguments?.containsKey("argAddUriToVideoProject") == true && requireArgs(this).getBoolean("argAsSticker")) {
                intent.putExtra("argAddUriToVideoProject", requireArgs(this).getString("argAddUriToVideoProject")!!)
                        .putExtra("argExtension", requireArgs(this).getString("argExtension"))
                        .putExtra("argAsSticker", true)
            }

            block?.invoke(intent)
        }

        var options: Bundle? = null
        if (view != null) {
            // Without an activity, nothing opens when a view was given.
            val currentActivity = activity ?: return
            val cover = view.findViewById<View>(R.id.ivCover) as? ImageView
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity, cover ?: view, project.id).toBundle()
        }

        startActivity(intent, options)
    }

    /**
     * Opens the USER_PDFS screen with the project and argInitiateMerge set, sliding in from the
     * right.
     */
    open fun openMergeScreen(project: Project) {
        toolbarActivity(this)?.let { toolbar ->
            val fragment = Screen.USER_PDFS.create()
            withArgs(fragment, "argProject" to toJsonString(project), "argInitiateMerge" to true)
            toolbar.openScreen(fragment, R.id.container, Transition.RIGHT, true)
        }
    }

    /**
     * Shows options once the template's restrictions are known. A project whose template is
     * available but has no cached restrictions first fetches its permissions for the active
     * company, caches them, and then checks the connection. Otherwise the cached restrictions, or
     * null, are used after the same check. Items that aren't projects show options at once.
     */
    override fun cellMorePress(item: ListItem) {
        if (item is Project) {
            val restrictions =
                    if (item.isTemplateAvailable)
                        restrictionsByProjectId[item.templateId]
                    else
                        null

            if (item.isTemplateAvailable && restrictions == null) {
                setProgress(0)
                FirestarterK<JSONObject>(
                        activity,
                        "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId(), item.templateId),
                        host = Endpoints.host()
                ) { response ->
                    val result = response.result
                    // A failed fetch caches nothing, so the next press tries again.
                    if (result != null) {
                        restrictionsByProjectId.put(item.templateId, result)

                        activity?.checkConnection { isOnline ->
                            if (isOnline) {
                                showOptions(item, result)
                            } else {
                                setProgress(8)
                                showErrorToast()
                            }
                        }
                    } else {
                        setProgress(8)
                        showErrorToast()
                    }
                }
            } else {
                setProgress(0)
                activity?.checkConnection { isOnline ->
                    if (isOnline) {
                        showOptions(item, restrictions)
                    } else {
                        setProgress(8)
                        showErrorToast()
                    }
                }
            }
        } else {
            showOptions(item, null)
        }
    }

    /**
     * Items that aren't projects go to edit, raw PDFs go to the viewer, and other projects open
     * page ordering, loading formats first when the cache has none.
     */
    override fun cellPagesPress(item: ListItem) {
        if (item !is Project) {
            cellEditPress(item)
        } else if (item.isRawPdf()) {
            cellViewPress(item)
        } else if (Cache.hasFormats()) {
            showPageOrder(item)
        } else {
            withFormats { showPageOrder(item) }
        }
    }

    open fun cellViewPress(item: ListItem) {
        if (item !is Project) {
            cellEditPress(item)
        } else if (item.isIncomplete) {
            setProgress(0)
            fetchProject(activity, item.encodedId) { project ->
                setProgress(8)
                if (project != null) {
                    activity.updateProjectInCachesWithDefaults(project)
                    cellViewPress(project)
                } else {
                    showErrorToast()
                }
            }
        } else {
            // Raw PDFs load their pages first. Restrictions default to an empty JSON object, so
            // the viewer always gets a value.
            item.withPdfPages {
                val restrictions = restrictionsByProjectId[item.templateId] ?: JSONObject()
                startActivity(activity?.intentFor<ViewerActivity>(
                        "argProject" to toJsonString(item),
                        "argRestrictions" to restrictions.toString()
                ))
            }
        }
    }

    open fun deleteProject(project: ListItem) {
        // Removes by equality. cmdDeleteVideoProject calls this with a new VideoProject built from
        // an id string, so that removal depends on equality.
        removeItemsIf { it == project }
    }

    /**
     * Projects with paid elements that hold purchase data go back to the editor carrying the
     * export flag. Otherwise, with storage permission, VideoAssemblyService builds the video.
     * Without permission the flag waits in pendingExportFlow, and the permission callback resumes
     * only when pendingItem is this video project.
     */
    fun save(project: VideoProject, exportFlow: Boolean) {
        if (project.elements.any { it.paid && it.purchaseJson != null }) {
            openVideoEditor(project, block = { intent -> intent.putExtra("argExportFlow", exportFlow) })
        } else if (assertFragmentPermissions(9001, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            val context = activity ?: return
            val intent = context.intentFor<VideoAssemblyService>(
                    "argProject" to toJsonString(project),
                    "argExportFlow" to exportFlow
            ).setData(null)
            startServiceCompat(context, intent)
        } else {
            pendingExportFlow = exportFlow
        }
    }

    /**
     * Opens the options dialog and returns any exception instead of throwing it. For a project
     * whose printability is still unknown, with printing on and allowed by the restrictions, it
     * first fetches the design, stores is_printable, updates the caches and calls itself again.
     * That second call takes the dialog branch, because isPrintable is then set.
     */
    fun showOptions(item: ListItem, restrictions: JSONObject?): Throwable? {
        var error: Throwable? = null
        try {
            if (item is Project && item.isPrintable == null && printingEnabled()
                    && isFunctionAllowed(restrictions, "function_print_file") && allowsPrinting(restrictions)) {
                // Printability has to be known before the options can be shown
                FirestarterK<JSONObject>(
                        activity,
                        "brand/designs/%s".format(item.encodedId),
                        host = Endpoints.host()
                ) { response ->
                    val result = response.result
                    if (result != null) {
                        item.isPrintable = result.getBoolean("is_printable")
                        activity.updateProjectInCachesWithDefaults(item)
                        showOptions(item, restrictions)
                    } else {
                        setProgress(8)
                        showErrorToast()
                    }
                }
            } else {
                setProgress(8)
                // Remembered so the action chosen in the dialog, which returns as an event, knows
                // its target.
                pendingItem = item
                if (item is Project) {
                    toolbarActivity(this)?.let { toolbar ->
                        val fragment = DialogScreen.PROJECT_OPTIONS.create()
                        withArgs(fragment, "argProject" to toJsonString(item))
                        // cmdExecuteAction acts only when event.number equals this same
                        // hashCode().
                        setCallerId(fragment, hashCode().toLong())
                        // Only project dialogs get restrictions; the video dialog receives none.
                        if (restrictions != null)
                            requireArgs(fragment).putString("argRestrictions", restrictions.toString())
                        toolbar.showDialog(fragment)
                    }
                } else if (item is VideoProject) {
                    toolbarActivity(this)?.let { toolbar ->
                        val fragment = DialogScreen.VIDEO_OPTIONS.create()
                        withArgs(fragment, "argProject" to toJsonString(item))
                        setCallerId(fragment, hashCode().toLong())
                        toolbar.showDialog(fragment)
                    }
                }
            }
        } catch (e: Throwable) {
            error = e
            log(6, e)
        }
        return error
    }

    /**
     * Marks the flow as coming from the feed, and sends its ordinal, the project as JSON and any
     * cached restrictions to ExportActivity.
     */
    fun startExport(item: ListItem, flow: ExportFlow) {
        flow.origin = "feed"
        val intent = activity?.intentFor<ExportActivity>(
                "argExportFlow" to flow.ordinal,
                "argProject" to toJsonString(item),
                "text" to "feed"
        )
        if (item is Project) {
            val restrictions = restrictionsByProjectId[item.templateId]
            if (restrictions != null)
                intent?.putExtra("argRestrictions", restrictions.toString())
        }
        startActivity(intent)
    }

    /**
     * Requires a connection. Passes the project, plus any cached restrictions and restricted
     * template for its templateId, to PageOrderActivity.
     */
    fun showPageOrder(project: Project) {
        setProgress(0)
        activity?.checkConnection { isOnline ->
            setProgress(8)
            if (isOnline) {
                val intent = activity?.intentFor<PageOrderActivity>("argProject" to toJsonString(project))
                val restrictions = restrictionsByProjectId[project.templateId]
                if (restrictions != null && intent != null)
                    intent.putExtra("argRestrictions", restrictions.toString())
                val restrictedTemplate = restrictedTemplatesByProjectId[project.templateId]
                if (restrictedTemplate != null && intent != null)
                    intent.putExtra("argRestrictedTemplate", toJsonString(restrictedTemplate))
                startActivity(intent)
            } else {
                showErrorToast()
            }
        }
    }

    /**
     * An insert goes to the top, or to position 1 when the first row is an ad (for example [ad, A,
     * B] becomes [ad, new, A, B]), and scrolls there. Otherwise the listed item equal to it is
     * updated.
     */
    open fun updateOrInsertProject(item: ListItem, insert: Boolean) {
        if (insert) {
            val first = items.firstOrNull()
            // Insert after a leading ad, if there is one
            val position = if (first == null || !first.isAd) 0 else 1
            updateOrInsertItem(item, position) { it == item }
            scrollTo(position, null)
        } else {
            updateItem(item) { it == item }
        }
    }

    /**
     * Raw PDFs run block only after their cell's holder loads the pages, so block never runs for a
     * cell that is off screen. Other projects run block at once.
     */
    fun Project.withPdfPages(block: (Project) -> Unit) {
        if (isRawPdf()) {
            findProjectViewHolder(this)?.loadPdfPages(this, true, true) { block(it) }
        } else {
            block(this)
        }
    }

    /**
     * Dispatches bus events by command. Video and project changes update or insert rows and
     * refresh pendingItem, deletes remove rows, restriction events fill the maps, cmdExecuteAction
     * runs the dialog's choice, and jpeg events redraw a cell. Other commands go to the activity
     * and the ad list.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddVideoProject",
            "cmdDeleteVideoPart",
            "cmdUpdateVideoPart",
            "cmdUpdateVideoProject",
            "cmdChangeVideoOrder",
            "cmdAddVideoPart" -> {
                // Keeps pendingItem on the newest copy, so a later action uses current data. Every
                // video command inserts except cmdUpdateVideoProject, which inserts only when
                // event.flag is true.
                val project = event.data as VideoProject
                if ((pendingItem as? VideoProject)?.id == project.id)
                    pendingItem = project
                updateOrInsertProject(project, event.command != "cmdUpdateVideoProject" || event.flag == true)
            }
            "cmdDeleteProject" -> deleteProject(event.project!!)
            "cmdDeleteVideoProject" -> deleteProject(VideoProject(event.text!!))
            "cmdUpdateProject" -> {
                val project = event.project!!
                val pending = pendingItem as? Project
                // A raw PDF may come back as a different object; matching its fileKey against
                // event.text still moves pendingItem to the new copy.
                if (pending != null && (pending == project || pending.isRawPdf() && pending.fileKey == event.text))
                    pendingItem = project
                updateOrInsertProject(project, event.flag == true)
            }
            "cmdRestrictionsLoaded" -> {
                val restrictions = event.data as? JSONObject
                if (restrictions != null)
                    // The map key comes from event.delay, which must be set for this command.
                    restrictionsByProjectId.put(event.delay!!, restrictions)
            }
            "cmdRestrictedTemplateLoaded" -> {
                (event.data as? RestrictedTemplate)?.let { restrictedTemplate ->
                    restrictedTemplatesByProjectId.put(restrictedTemplate.templateId, restrictedTemplate)
                }
            }
            "cmdExecuteAction" -> {
                // Only the fragment whose hashCode matches event.number handles the action.
                if (event.number == hashCode()) {
                    // A VideoPart.Type is handled on its own and returns; any other data falls
                    // through to the pending item's action.
                    when (event.data as? VideoPart.Type) {
                        VideoPart.Type.VIDEO -> {
                            startActivity(activity?.intentFor<VideoPickerActivity>(
                                    "argMediaPickingFlow" to MediaPickingFlow.VIDEO.name,
                                    "argDisableOnlineOptions" to true,
                                    "argOfferSeparateGifOption" to true
                            ))
                            return
                        }
                        VideoPart.Type.IMAGE -> {
                            startActivity(activity?.intentFor<PhotoPickerActivity>(
                                    "argMediaPickingFlow" to MediaPickingFlow.IMAGE_FOR_VIDEO.name,
                                    "argOfferSeparateGifOption" to true
                            ))
                            return
                        }
                        // Creates a 1920x1080 video with the first quality and a title that has no
                        // file yet. If the untitled name's file exists it tries the name with
                        // "_1", then "_2", and so on.
                        VideoPart.Type.BLANK -> {
                            val currentActivity = activity ?: return
                            val newProject = VideoProject()
                            val title = resString(R.string.untitled)
                            newProject.uniqueTitle = title
                            newProject.setQuality(Brand.Quality.values().first())
                            newProject.setSize(Size(1920, 1080))

                            var n = 1
                            while (newProject.getVideoFile(currentActivity).exists()) {
                                newProject.uniqueTitle = title + "_" + n
                                n++
                            }

                            // Starts with one blank part, then is listed at the top and opened in
                            // the editor.
                            newProject.addPart(VideoPart.Type.BLANK, -1)
                            updateOrInsertProject(newProject, true)
                            openVideoEditor(newProject)
                            return
                        }
                        else -> {}
                    }

                    // Actions need the item whose options were shown; without it the event is
                    // dropped.
                    val item = pendingItem ?: return

                    if (item is Project) {
                        when (event.data as? Action ?: return) {
                            Action.IMPORT, Action.EDIT -> cellEditPress(item)
                            Action.VIEW -> cellViewPress(item)
                            Action.DUPLICATE -> {
                                // Captured now, so the reply is parsed for the list that sent the
                                // request.
                                val dataKey = title
                                setProgress(0)
                                val context = activity?.applicationContext
                                // The copy is made on the server from the item's id, and is kept
                                // in the item's folder when folderId isn't 0.
                                val joParams = JSONObject().put("based_on", item.id)
                                if (item.folderId != 0L)
                                    joParams.put("folder", item.folderId)

                                FirestarterK<JSONObject>(
                                        context,
                                        "brand/companies/%s/designs".format(companyId()),
                                        jsonBody(joParams),
                                        Endpoints.host()
                                ) { response ->
                                    setProgress(8)
                                    val result = response.result
                                    // The reply is parsed like a page item and inserted at the
                                    // top. A failed or unparsable reply shows an error toast.
                                    val duplicate = if (result != null) parseProject(dataKey, result) else null
                                    if (duplicate != null)
                                        updateOrInsertProject(duplicate, true)
                                    else
                                        showErrorToast()
                                }
                            }
                            // Merge needs read and write storage. If they aren't granted, the
                            // project waits with pendingMerge set for the permission callback.
                            Action.MERGE -> item.withPdfPages { project ->
                                if (assertFragmentPermissions(9001, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                    openMergeScreen(project)
                                } else {
                                    pendingItem = project
                                    pendingExportFormat = null
                                    pendingMerge = true
                                }
                            }
                            Action.SPLIT -> item.withPdfPages { project ->
                                val format = ExportFormat.PDF
                                // When exportPdf returns false, the project and the PDF format
                                // wait in the pending fields that the permission callback uses.
                                if (!exportPdf(project, format, "feed")) {
                                    pendingItem = project
                                    pendingExportFormat = format
                                    pendingMerge = false
                                }
                            }
                            Action.ORDER_PRINT, Action.ORDER_PROFESSIONAL_PRINT -> item.withPdfPages { project ->
                                startActivity(activity?.intentFor<OrderPrintActivity>(
                                        "argProject" to toJsonString(project),
                                        "argPrintPages" to project.pages.indices.toList().toTypedArray().toIntArray()
                                ))
                            }
                            Action.PRINT -> item.withPdfPages { startExport(it, ExportFlow.PRINT) }
                            Action.DOWNLOAD -> item.withPdfPages { startExport(it, ExportFlow.DOWNLOAD) }
                            Action.SHARE -> item.withPdfPages { startExport(it, ExportFlow.SHARE) }
                            Action.CONVERT -> item.withPdfPages { startExport(it, ExportFlow.CONVERT) }
                            Action.TEAM_UP -> startActivity(activity?.intentFor<TeamActivity>(
                                    "argProject" to toJsonString(item)
                            ))
                            Action.DELETE, Action.ARCHIVE -> item.delete(toolbarActivity(this)!!)
                            Action.SETTINGS -> startActivity(activity?.intentFor<ProjectSettingsActivity>(
                                    "argProject" to toJsonString(item)
                            ))
                            else -> {}
                        }
                        return
                    }

                    if (item is VideoProject) {
                        when (event.data as? VideoAction ?: return) {
                            VideoAction.SAVE -> save(item, false)
                            VideoAction.EDIT -> openVideoEditor(item)
                            VideoAction.VIEW -> {
                                val currentActivity = activity ?: return
                                currentActivity.viewFile(item.getVideoFile(activity ?: return), useChooser = true)
                            }
                            VideoAction.SHARE -> {
                                val currentActivity = activity ?: return
                                // A video file that exists is shared through the app's file
                                // provider. Otherwise the video is saved first with the export
                                // flag set.
                                if (item.getVideoFile(currentActivity).exists()) {
                                    val context = activity ?: return
                                    val intent = Intent("android.intent.action.SEND")
                                    intent.type = getMimeType(item.extension!!)
                                    intent.flags = 1
                                    intent.putExtra(
                                            "android.intent.extra.STREAM",
                                            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", item.getVideoFile(context))
                                    )
                                    context.startActivity(intent)
                                } else {
                                    save(item, true)
                                }
                            }
                            VideoAction.DUPLICATE -> {
                                val toolbar = toolbarActivity(this)
                                if (toolbar != null && toolbar.activeState == 0)
                                    return
                                setProgress(0)
                                // The index is taken before the background work, so the copy lands
                                // right after the original (original at 4, copy at 5). If the item
                                // is no longer listed, -1 + 1 puts the copy at 0.
                                val index = items.indexOf(item)
                                runAsync(this) { screen ->
                                    val duplicate = item.duplicate()
                                    screen.setProgress(8)
                                    // insertItems also recaches the projects, copy included.
                                    screen.insertItems(index + 1, listOf(duplicate))
                                }
                            }
                            VideoAction.DELETE -> {
                                activity?.let { item.delete(it) }
                            }
                            else -> {}
                        }
                    }
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Finds the project by encodedId and, when event.delay is set, with a page of that
                // id. A false flag also marks the project in pendingPreviews before its cell is
                // redrawn.
                items.firstOrNull { item ->
                    item is Project && item.encodedId == event.text &&
                            (event.delay == null || item.pages.any { it.id == event.delay })
                }?.let { item ->
                    if (event.flag == false)
                        ProjectViewHolder.pendingPreviews.add((item as Project).encodedId)
                    notifyItemChanged(items.indexOf(item))
                }
            }
            else -> {
                // Commands not handled here go to the activity's event handler and then to the ad
                // list.
                toolbarActivity(this)?.handleEvent(event)

                onAdEvent(event)
            }
        }
    }

    /**
     * Resumes what waited on request 9001. For a project, a denial shows a toast naming the app;
     * otherwise the merge opens or the pending format is exported. For a video project, a denial
     * asks for all permissions; otherwise save runs with the stored export flag.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 9001) {
            val item = pendingItem
            val project = item as? Project
            if (project != null) {
                if (anyDenied(grantResults))
                    showFragmentToast(formattedString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, Brand.appName()))
                else if (pendingMerge)
                    openMergeScreen(project)
                else
                    pendingExportFormat?.let { format -> exportPdf(project, format, "feed") }
            } else {
                val videoProject = item as? VideoProject
                if (videoProject != null && anyDenied(grantResults))
                    showFragmentToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)
                else if (videoProject != null)
                    save(videoProject, pendingExportFlow)
            }

            // pendingItem, pendingExportFormat and pendingMerge are cleared whatever the outcome,
            // so a later result cannot replay this action.
            pendingItem = null
            pendingExportFormat = null
            pendingMerge = false
        }
    }
}
