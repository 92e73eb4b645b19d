/*
 * Shows one level of a company's project folders as a grid, the root level when folderId is 0, and
 * lets the user create, rename, delete and drag folders into other folders. loadFromNetwork
 * fetches the children, stores them with cacheProjectFolders under folderKey and shows them
 * through setItems; cache reads Cache.pagesByKey first and falls back to preferences. Each change
 * first calls the server. It then patches the cached list for the key captured before the request,
 * and touches the visible list only if the fragment still shows that key. Finally it posts
 * cmdUpdateProjectFolders tagged with this fragment's hash code, so other instances clear their
 * lists while the sender skips itself. pendingRefreshKeys is shared by all instances and drives
 * needsRefresh.
 */
package com.dorderio.app.fragments

import analytics.Analytics
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cacheProjectFolders
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.model.updateVideoProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.isAlternateFlavor
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showKeyboard as showKeyboardForEditText
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragmentDefaults
import com.dorderio.core.util.deserialize as fromJson
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.setCanBeFocused
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.showEditTextDialog as showEditTextDialogForFragment
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.ConfigLoader as ServerConfig
import com.dorderio.app.model.ProjectFolder
import extensions.argumentName
import extensions.isActive as isFragmentActive
import ui.tint
import com.dorderio.core.util.toolbarActivity
import resources.color as colorRes
import common.getObject as getJson
import common.getLong as getLongValue
import helpers.hideKeyboard
import resources.iconColor as iconActiveColor
import common.remove
import common.putObject as setJson
import logging.logDebug
import logging.logException
import logging.logException as logThrowable
import org.json.JSONArray
import org.json.JSONObject
import menus.ActionPopupMenu
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import extensions.lifecycleActivity

class ProjectFolders : RecyclerFragment<ProjectFolder>(), FolderDragListener {
    companion object {
        /**
         * Shared by every instance, and thread-safe because it is backed by a ConcurrentHashMap. A
         * key is added on cmdRefreshProjectFolders and removed only after a load for that key
         * parses. needsRefresh reads it, so a key stays pending until it loads.
         */
        val pendingRefreshKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    /**
     * A named TypeToken subclass keeps the generic list type available to Gson when the preference
     * cache is read back.
     */
    class FolderListTypeToken : TypeToken<MutableList<ProjectFolder>>()

    override val screen = Screen.PROJECT_FOLDERS
    override val screenInfo get() = screen

    override val recycler get() = this

    /**
     * 0 stands for the root level. onCreate, onItemClick and cmdShowProjectFolders change it in
     * place, so one fragment instance can browse several levels.
     */
    var folderId = 0L
    var folderName: String? = null

    /**
     * With super.folderKey K and company id C, folder 42 gives "Folder_K_C_42" and the root gives
     * "K_C". The drop handler builds target keys with the same formula, so both must change
     * together.
     */
    override val folderKey: String
        get() = folderId.takeIf { it != 0L }?.let { "Folder_${super.folderKey}_${activeCompanyIdString}_${it}" } ?: "${super.folderKey}_${activeCompanyIdString}"

    /**
     * Every full replacement is also written to the cache under the current key. A null collection
     * leaves the cache untouched.
     */
    override fun setItems(items: Collection<ProjectFolder>?) {
        super.setItems(items)
        if (items != null)
            cacheProjectFolders(folderKey, items.toMutableList())
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        // Loads at once only when the page is visible to the user. Otherwise loading waits for the
        // normal resume and refresh path.
        if (userVisible)
            super.loadItems()
        parentScreen
        projects.folderList.set(recyclerView, screen)
        // Nested scrolling is off because the layout is a wrap-content static list that scrolls
        // with its container.
        recyclerView.isNestedScrollingEnabled = false
    }

    /**
     * For example, a screenSize.x of 1080 gives 6 columns. A width below 180 gives 0, which max
     * raises to 1.
     */
    override val columnCount get() = max(1, screenSize.x / 180)

    override val spanSize get() = 1

    override fun hasHeader() = false

    override val animateLayoutChanges get() = false

    override val showEmptyView get() = false

    override var dropView: View? = null

    /**
     * Header row shown inside a subfolder or on the alternate flavor. It holds the folder name, a
     * back button and the add-folder button, and the back button doubles as a drop target.
     */
    inner class CurrentFolderViewHolder(v: View) : HeaderViewHolder(v), FolderDragListener.DropTarget {
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val bBack: View = itemView.findViewById(R.id.bBack)

        init {
            val bAdd: View = itemView.findViewById(R.id.bAdd)
            projects.button.parentFolder.set(bBack)
            projects.button.addFolder.set(bAdd)

            bBack.setOnClickListener { goBack() }

            // The add button is made visible only on the main flavor or once a flavor is set.
            // Otherwise it keeps the visibility given in the layout.
            if (!isAlternateFlavor || isAppFlavorSet) {
                bAdd.visibility = View.VISIBLE
                bAdd.setOnClickListener {
                    // These values are captured at click time. The user can move to another folder
                    // before the dialog or request finishes, and the response must still go to the
                    // folder it was made in.
                    val fragmentHashCode = this@ProjectFolders.hashCode()
                    val parentFolder = folderId
                    val keyForParentFolder = folderKey

                    // The callback returns null when the name is accepted, or R.string.add_name
                    // when the name is empty.
                    showEditTextDialogForFragment(R.string.add_new_folder, R.string.name, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) { name ->
                        if (name.isNotEmpty()) {
                            // The folder field is sent only below the root. Omitting it creates
                            // the folder at the root.
                            val joParams = JSONObject().put("name", name)
                            if (parentFolder != 0L)
                                joParams.put("folder", parentFolder)
                            showLoading()
                            FirestarterK<JSONObject>(
                                this@ProjectFolders.lifecycleActivity,
                                "brand/companies/%s/designs-folders".format(activeCompanyIdString),
                                joParams.toRequestBody(),
                                ServerConfig.apiUrl
                            ) { response ->
                                val item = response.data?.toString()?.fromJson(object : TypeToken<ProjectFolder>() {})

                                // A response body that does not parse as a ProjectFolder gives
                                // null, and the user sees a connection or error toast.
                                if (item != null) {
                                    // If this level was never cached, cached is null and only the
                                    // visible list can change.
                                    val cached = Cache.pagesByKey[keyForParentFolder]
                                    cached?.add(item)
                                    if (cached != null)
                                        cacheProjectFolders(keyForParentFolder, cached)

                                    // The new folder is inserted at the top, but only if the
                                    // fragment still shows the level where it was created.
                                    if (keyForParentFolder == this@ProjectFolders.folderKey)
                                        this@ProjectFolders.add(0, item)

                                    // The captured hash code tags the event so this instance
                                    // ignores its own update while other instances clear.
                                    Event("cmdUpdateProjectFolders", fragmentHashCode).post(0L)
                                } else
                                    toastCheckConnectionOrErrorDefault()

                                hideLoading()
                            }
                            null
                        } else
                            R.string.add_name
                    }
                }
            }
        }

        /**
         * At the root, folderId is 0, so the name and the back button are both hidden; the back
         * button copies the name's visibility.
         */
        override fun onPosition(position: Int) {
            tvName.text = folderName
            tvName.visibility = if (folderId != 0L) View.VISIBLE else View.GONE
            bBack.visibility = tvName.visibility
        }

        override val targetView: View? get() = bBack

        /**
         * Scales up more than a folder cell (1.5 against 1.2), which marks the back button as the
         * stronger target.
         */
        override val dropScale: Float get() {
            return 1.5f
        }

        /**
         * Reports no folder. In the cmdUpdateParentIdOfElement handler a null target folder
         * resolves to id 0, the root.
         */
        override val parent: Any? get() {
            return null
        }

        override val isDropAllowed: Boolean get() {
            return true
        }
    }

    /**
     * View type -2 is the header. At the root on the main flavor it is a plain spacer with no
     * behaviour, which matches the layout that itemLayoutId picks.
     */
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<ProjectFolder> = when (viewType) {
        -2 -> if (folderId == 0L && !isAlternateFlavor) object : HeaderViewHolder(view) { }
        else CurrentFolderViewHolder(view)
        else -> ViewHolder(view)
    }

    /**
     * Folder cell with a name label and an EditText for renaming in place. bMore opens the options
     * menu in normal mode and accepts the name in edit mode.
     */
    inner class ViewHolder(v: View) : ItemViewHolder(v, true), FolderDragListener.DropTarget {
        val etName: EditTextWithOnBack = itemView.findViewById(R.id.etName)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val bMore: ImageView = itemView.findViewById(R.id.bMore)

        init {
            projects.cell.button.options.set(bMore)
            projects.cell.textField.name.set(etName)

            // Leaving edit mode clears focus. Losing focus is what sends the rename in the focus
            // listener below.
            etName.onImeAction {
                lifecycleActivity?.hideKeyboard(etName)
                setEditMode(false)
            }

            // The back key only clears focus. That still fires the focus listener, so the typed
            // name is sent as well.
            etName.setOnEditTextImeBackListener(object : EditTextWithOnBack.OnImeBackListener {
                override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
                    ctrl.clearFocus()
                }
            })

            // The rename is sent only when focus is lost, the text is not empty, and it differs
            // from the current name. The editor is locked for the length of the request.
            etName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val dfi = this@ProjectFolders.hashCode()
                val name = etName.textString

                if (!hasFocus) {
                    // Does nothing when the holder has no valid adapter position.
                    validPosition?.let { position ->
                        val item = items[position]

                        if (name != item.name && name.isNotEmpty()) {
                            setCanBeFocused(etName, false)
                            showLoading()
                            val keyForParentFolder = this@ProjectFolders.folderKey
                            FirestarterK<Any>(
                                lifecycleActivity,
                                "brand/companies/%1\$s/designs-folders/%2\$s".format(activeCompanyIdString, item.id.toString()),
                                JSONObject().put("name", name).toRequestBody(),
                                ServerConfig.apiUrl,
                                method = MethodType.PATCH
                            ) { response ->
                                if (response.code == 200) {
                                    // On 200 the local item is renamed and the cached list for the
                                    // captured key is saved again. Other instances are told
                                    // through the tagged event.
                                    item.name = name
                                    Cache.pagesByKey[keyForParentFolder]?.let { cacheProjectFolders(keyForParentFolder, it) }
                                    updateItem(item)
                                    Event("cmdUpdateProjectFolders", dfi).post(0L)
                                } else
                                    toastCheckConnectionOrErrorDefault()

                                setCanBeFocused(etName, true)
                                hideLoading()
                            }
                        }
                    }
                }
            }

            // In edit mode the button works as accept and only leaves edit mode. That clears
            // focus, which sends the rename.
            setClickAction(bMore) { position ->
                if (editMode)
                    setEditMode(false)
                else {
                    val item = items[position]
                    lifecycleActivity?.let { activity ->
                        ActionPopupMenu(activity, itemView, Gravity.END).apply {
                            setMenuItems(
                                    R.id.edit_name to R.string.edit_name,
                                    R.id.delete to R.string.remove)
                            inflate(R.menu.project_folder)

                            projects.button.edit.set(menu.findItem(R.id.edit_name))
                            projects.button.delete.set(menu.findItem(R.id.delete))

                            setOnMenuItemClickListener { menuItem ->
                                when (menuItem.itemId) {
                                    R.id.delete -> {
                                        // Deleting needs confirmation. While the request runs, a
                                        // progress dialog replaces the loading indicator.
                                        createAlertBuilderWithTitleForFragmentDefaults(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                                            setPositiveButton(R.string.remove) {
                                                this@ProjectFolders.updateProgressDialog(R.string.processing)
                                                val keyForParentFolder = this@ProjectFolders.folderKey

                                                FirestarterK<Any>(
                                                    this@ProjectFolders.lifecycleActivity,
                                                    "brand/companies/%1\$s/designs-folders/%2\$s".format(
                                                        activeCompanyIdString,
                                                        item.id.toString()
                                                    ),
                                                    baseUrl = ServerConfig.apiUrl,
                                                    method = MethodType.DELETE
                                                ) { response ->
                                                    if (response.code == 204) {
                                                        this@ProjectFolders.dismissDialog()

                                                        // Video projects stored in the deleted folder move back to the root
                                                        val videoPreferences = prefs
                                                        // Saved video projects are found through a list of
                                                        // ids, and each project is stored as JSON under its
                                                        // own key. Missing or "{}" entries are skipped, and
                                                        // parse failures are logged and skipped.
                                                        val savedVideoIdList = videoPreferences.getJson<List<String>>(
                                                            "prefsKeyVideoProjects",
                                                            object : TypeToken<List<String>>() {}
                                                        )
                                                        val savedVideoList = ArrayList<VideoProject>()
                                                        for (videoId in savedVideoIdList) {
                                                            val savedVideoKey = "prefsKeyVideoProjectForId_$videoId"
                                                            var videoProject: VideoProject? = null
                                                            try {
                                                                val json = videoPreferences.getString(savedVideoKey, null)
                                                                if (json != null && json != "{}")
                                                                    videoProject = json.fromJson(object : TypeToken<VideoProject>() {})
                                                            } catch (t: Throwable) {
                                                                logThrowable(6, t)
                                                            }
                                                            if (videoProject != null)
                                                                savedVideoList.add(videoProject)
                                                        }

                                                        // Projects in the deleted folder get folderId 0, the
                                                        // root, and are saved again through
                                                        // updateVideoProject.
                                                        savedVideoList.toList().asSequence().filter { it.folderId == item.id }.forEach {
                                                            it.folderId = 0L
                                                            it.updateVideoProject(true)
                                                        }

                                                        // PDFs stored in the deleted folder move back to the root
                                                        val pdfPreferences = prefs
                                                        val savedPdfDetails = pdfPreferences.getJson<MutableList<String>>(
                                                            "prefsKeyPdfUrls",
                                                            object : TypeToken<MutableList<String>>() {}
                                                        )
                                                        var updatePdfCache = false
                                                        // The loop runs over a copy because the list is
                                                        // changed inside it. Each URL maps to a file path,
                                                        // falling back to the URL itself, and the folder id
                                                        // is looked up by that path.
                                                        for (editedUrl in savedPdfDetails.toList()) {
                                                            val removedUrl = pdfPreferences.getString("prefsKeyPdfFilePathForUrl_$editedUrl", editedUrl)!!
                                                            if (pdfPreferences.getLongValue("prefsKeyPdfFolderIdForPath_$removedUrl") == item.id) {
                                                                pdfPreferences.remove("prefsKeyPdfFolderIdForPath_$removedUrl")
                                                                // A matching URL moves to the front. For example [a,
                                                                // b, c] with b in the folder becomes [b, a, c], and
                                                                // its folder mapping is dropped so it belongs to the
                                                                // root.
                                                                savedPdfDetails.remove(editedUrl)
                                                                savedPdfDetails.add(0, editedUrl)
                                                                this@ProjectFolders.lifecycleActivity.updateProjectInCaches(
                                                                    Project.fromPdfUrl(editedUrl, filePath = removedUrl),
                                                                    refreshList = true
                                                                )
                                                                updatePdfCache = true
                                                            }
                                                        }
                                                        // Preferences are written back only if at least one
                                                        // PDF moved.
                                                        if (updatePdfCache)
                                                            pdfPreferences.setJson("prefsKeyPdfUrls", savedPdfDetails, object : TypeToken<MutableList<String>>() {})

                                                        // The folder is dropped from the cache of the level
                                                        // where the delete began, found by id rather than by
                                                        // identity.
                                                        val cached = Cache.pagesByKey[keyForParentFolder]
                                                        cached?.removeAll { cachedItem -> cachedItem.id == item.id }
                                                        if (cached != null)
                                                            cacheProjectFolders(keyForParentFolder, cached)

                                                        this@ProjectFolders.remove(item)

                                                        Event("cmdUpdateProjectFolders", this@ProjectFolders.hashCode()).post(0L)
                                                    } else if (this@ProjectFolders.dismissDialog()) {
                                                        this@ProjectFolders.toastCheckConnectionOrErrorDefault()
                                                    }
                                                }
                                            }
                                            setNegativeButton(android.R.string.cancel) { }
                                        }.showDialogWithContentDescriptionsDefaults()
                                    }
                                    R.id.edit_name -> if (isFragmentActive()) {
                                        (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(position)) as? ViewHolder)?.setEditMode(true)
                                    }
                                }

                                true
                            }

                            show()
                        }
                    }
                }
            }
        }

        /**
         * The JVM name avoids a clash: the property setter would otherwise compile to the same
         * signature as the setEditMode function below.
         */
        @set:JvmName("assignEditMode") var editMode = false

        /**
         * Switches between the label and the editor and swaps the button icon and tint. Focus is
         * cleared before the editor is hidden, so leaving edit mode sends the rename.
         */
        fun setEditMode(edit: Boolean) {
            editMode = edit

            (if (editMode) projects.cell.button.accept else projects.cell.button.options).set(bMore)
            if (!editMode) etName.clearFocus()
            etName.visibility =
                if (editMode) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            tvName.visibility =
                if (editMode) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            // The keyboard is requested 100 ms later, once etName has been made visible.
            if (editMode)
                runDelayed(100L) {
                    lifecycleActivity?.showKeyboardForEditText(etName)
                }
            bMore.tint(if (editMode) iconActiveColor else colorRes(R.color.iconInactive))
            bMore.setImageResource(if (editMode) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        /**
         * Folder cells refuse drops themselves, and targetView is null. parent reports the bound
         * folder, or null when the holder has no valid position.
         */
        override val targetView: View? get() = null

        override val isDropAllowed: Boolean get() {
            return false
        }

        override val parent: Any? get() {
            return validPosition?.let { items[it] }
        }

        override val dropScale: Float get() {
            return 1.2f
        }

        /**
         * Visibility, icon and tint are set again from editMode on every bind, because holders are
         * reused.
         */
        override fun bind(position: Int, item: ProjectFolder) {
            tvName.text = item.name
            etName.setText(item.name)
            tvName.visibility =
                if (editMode) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            etName.visibility =
                if (!editMode) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            bMore.tint(if (editMode) iconActiveColor else colorRes(R.color.iconInactive))
            bMore.setImageResource(if (editMode) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }
    }

    /**
     * Reads memory first, then the preference entry for folderKey plus the environment suffix.
     * Only a non-empty list from preferences is kept in memory. If parsing fails, the broken entry
     * is deleted and an empty list is returned.
     */
    override val cache: List<ProjectFolder>
        get() {
            val key = folderKey
            return Cache.pagesByKey[key] ?: try {
                prefs.getJson<MutableList<ProjectFolder>>(
                    "prefsKeyProjectFoldersCacheFor_$key${Cache.environmentSuffix}",
                    FolderListTypeToken()
                ).also {
                    if (it.isNotEmpty())
                        Cache.pagesByKey[key] = it
                }
            } catch (t: Throwable) {
                logException(t)
                prefs.remove("prefsKeyProjectFoldersCacheFor_$key${Cache.environmentSuffix}")
                emptyList<ProjectFolder>()
            }
        }

    /**
     * cmdProjectFoldersEmptyChanged goes to the parent only when emptiness flips, for example on
     * the first add to an empty list.
     */
    override fun add(index: Int, item: ProjectFolder) {
        val emptyBefore = isEmpty()
        super.add(index, item)
        if (isFragmentActive())
            recyclerView.requestLayout()
        val emptyNow = isEmpty()
        if (emptyNow != emptyBefore)
            Event("cmdProjectFoldersEmptyChanged", parentFragment.hashCode()).post(0L)
    }

    /**
     * Writes to itemList directly and notifies only that index, returning the previous element.
     */
    override fun set(index: Int, item: ProjectFolder): ProjectFolder {
        val prev = itemList.set(index, item)
        notifyItemChanged(index)
        if (isFragmentActive())
            recyclerView.requestLayout()
        return prev
    }

    override fun remove(index: Int): ProjectFolder? {
        val emptyBefore = isEmpty()
        val item = super.remove(index)
        if (isFragmentActive())
            recyclerView.requestLayout()
        val emptyNow = isEmpty()
        if (emptyNow != emptyBefore)
            Event("cmdProjectFoldersEmptyChanged", parentFragment.hashCode()).post(0L)
        return item
    }

    /**
     * Every change to the list is saved to the cache under the current key.
     */
    override fun onItemsChanged(items: Collection<ProjectFolder>) {
        super.onItemsChanged(items)
        if (isFragmentActive())
            recyclerView.requestLayout()
        cacheProjectFolders(folderKey, this.items.toMutableList())
    }

    /**
     * Returns true only when the recycler is ready and there is either no toolbar activity or a
     * non-empty back stack.
     */
    override fun canGoBack(): Boolean {
        if (isRecyclerReady) {
            val activity = toolbarActivity
            if (activity == null || activity.backStackEntryCount != 0)
                return true
        }
        return false
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        setProgress(if (refreshing) View.VISIBLE else View.GONE)
    }

    override val layoutId get() = R.layout.fragment_wrap_content_static_list

    override fun itemLayoutId(viewType: Int) = when (viewType) {
        -2 -> if (folderId == 0L && !isAlternateFlavor) R.layout.item_project_folders_spacing else R.layout.item_project_current_folder
        else -> R.layout.item_folder
    }

    /**
     * Opening a folder happens in place. The same fragment switches to the tapped folder, clears,
     * reloads, and announces the selected folder.
     */
    override fun onItemClick(v: View, position: Int) {
        items[position].run {
            folderId = id
            folderName = name

            clearItems()
            reloadItems()

            Event("cmdProjectFolderSelected", this).post(0L)
        }
    }

    /**
     * The dragged folder travels as the drag's local state, which is how drop handling finds it.
     * Below API 24 the deprecated startDrag is used instead, and any failure is logged.
     */
    override fun onItemLongClick(v: View, position: Int) {
        val item = items[position]
        try {
            val shadowBuilder = View.DragShadowBuilder(v)
            if (Build.VERSION.SDK_INT < 24) {
                @Suppress("DEPRECATION")
                v.startDrag(null, shadowBuilder, item, 0)
            } else
                v.startDragAndDrop(null, shadowBuilder, item, 0)
            performHapticFeedback(0)
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
    }

    override fun loadFromNetwork() {
        setProgress(View.VISIBLE)

        // The key is captured so that a response arriving after navigation is cached under the
        // level that was requested. The root uses the "root" path segment.
        val key = folderKey
        FirestarterK<JSONArray>(
            lifecycleActivity,
            "brand/companies/%1\$s/designs-folders/%2\$s/children".format(activeCompanyIdString, if (folderId != 0L) "$folderId" else "root"),
            baseUrl = ServerConfig.apiUrl
        ) {
            setProgress(View.GONE)

            if (isFragmentActive()) {
                // A body that parses gives the list, and 204 with no body gives an empty list.
                // Anything else is null.
                val folders: MutableList<ProjectFolder>? = it.data?.toString()?.fromJson(object : TypeToken<MutableList<ProjectFolder>>() {})
                    ?: if (it.code == 204) ArrayList() else null

                if (folders != null) {
                    pendingRefreshKeys -= key
                    logDebug("company project folders: ${it.data}")
                    setLoadedAt(key)
                    cacheProjectFolders(key, folders)

                    // The result is shown only if the fragment still displays the requested level;
                    // otherwise it is only cached.
                    if (key == folderKey)
                        setItems(folders)
                } else if (it.code >= 300 || it.code == 200) {
                    if (isEmpty())
                        clearItems()

                    val parent = parentScreen
                    if (parent == null || parent.userVisible)
                        toastCheckConnectionOrErrorDefault()
                }

                hideLoading()

                Event("cmdLoadedProjectFolders", parentFragment.hashCode()).post(0L)
            }
        }
    }

    /**
     * True only for a logged-in user with a pending load, or when the current key was marked by
     * cmdRefreshProjectFolders.
     */
    override val needsRefresh get() = isLoggedIn && (hasPendingLoad() || folderKey in pendingRefreshKeys)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument or missing arguments bundle both mean the root.
        folderId = arguments?.getLong("argFolderId", 0L) ?: 0L
        folderName = argumentName
    }

    override fun onResume() {
        // Read before super.onResume, so the decision uses the state at entry.
        val refreshNow = needsRefresh

        super.onResume()

        // After a refresh flag, any cached data for the current key is put into the list straight
        // away.
        if (refreshNow) {
            // If the data source was changed for the list but the new data is already in the cache, ensure it is in the list
            val cached = cache

            if (cached.isNotEmpty())
                setItems(cached)
        }
    }

    /**
     * Uses FolderDragListener's onDrag implementation.
     */
    override fun onDrag(v: View?, e: DragEvent?): Boolean = super<FolderDragListener>.onDrag(v, e)

    // region Event handlers
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdShowProjectFolders" -> {
                // The folder id travels in event.delay, and null means the root.
                folderId = event.delay ?: 0L
                folderName = event.text
                clearItems()
                reloadItems()
            }
            "cmdRefreshProjectFolders" -> {
                // If the recycler is not ready, the pending key is picked up through needsRefresh
                // on the next resume.
                pendingRefreshKeys += folderKey
                if (isRecyclerReady) refreshNow()
            }
            "cmdUpdateProjectFolders" -> {
                // Events tagged with this instance's own hash code are skipped. Others clear the
                // list, report any change in emptiness, and add the carried folder at the top
                // unless its id is already listed.
                if (event.number != hashCode()) {
                    val emptyBefore = isEmpty()

                    clearItems()

                    val emptyNow = isEmpty()

                    if (emptyNow != emptyBefore)
                        Event("cmdProjectFoldersEmptyChanged", parentFragment.hashCode()).post(0L)

                    (event.data as? ProjectFolder)?.let { item ->
                        if (items.none { it.id == item.id })
                            add(0, item)
                    }
                }
            }
            "cmdUpdateParentIdOfElement" -> {
                val dragView = event.data as? ProjectFolder
                // The dragged folder must be in this list, and its cell must still be bound;
                // otherwise the handler returns before any request.
                if (dragView != null && dragView in items && isFragmentActive()) {
                    Analytics.logEvent("Drop project folder")

                    val targetFolder = event.extra as? ProjectFolder
                    val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(dragView))) as? ViewHolder
                        ?: return

                    (parentFragment as? Recycler<*> ?: this@ProjectFolders).showLoading()
                    setCanBeFocused(holder.etName, false)

                    val targetFolderId = targetFolder?.id ?: 0L
                    val keyForParentFolder = folderKey
                    // Built with the same formula as folderKey, but for the target id, with 0
                    // giving the root key.
                    val keyForTargetFolder = if (targetFolderId != 0L) "Folder_${super.folderKey}_${activeCompanyIdString}_$targetFolderId"
                    else "${super.folderKey}_$activeCompanyIdString"

                    val joParams = JSONObject()
                    if (targetFolderId != 0L) {
                        joParams.put("folder", targetFolderId)
                    } else {
                        // An explicit JSON null moves the folder to the root, where omitting the
                        // field would not.
                        joParams.put("folder", JSONObject.NULL)
                    }

                    FirestarterK<Any>(
                        lifecycleActivity,
                        "brand/companies/%1\$s/designs-folders/%2\$s".format(activeCompanyIdString, dragView.id.toString()),
                        joParams.toRequestBody(),
                        ServerConfig.apiUrl,
                        method = MethodType.PATCH
                    ) { response ->
                        if (response.code == 200) {
                            // indexOfFirst gives -1 when the folder is not cached here. removeAt
                            // then throws, and the error is caught and logged.
                            Cache.pagesByKey[keyForParentFolder]?.let { list ->
                                try {
                                    // Throws for index -1 when the folder is not in the cached list
                                    list.removeAt(list.indexOfFirst { it.id == dragView.id })
                                } catch (t: Throwable) {
                                    logThrowable(6, t)
                                }
                            }
                            // The folder is inserted in ascending id order. With ids [3, 7, 12],
                            // id 9 gives index 2 and [3, 7, 9, 12]; id 15 gives -1 and is
                            // appended.
                            Cache.pagesByKey[keyForTargetFolder]?.run {
                                val newIndex = indexOfFirst { it.id > dragView.id }

                                if (newIndex > -1)
                                    add(newIndex, dragView)
                                else
                                    add(dragView)
                            }

                            // If the source level is on screen, the folder is removed from the
                            // list. If the target level is on screen, the list is reloaded
                            // instead.
                            if (keyForParentFolder == folderKey)
                                remove(dragView)
                            else if (keyForTargetFolder == folderKey) {
                                clearItems()
                                reloadItems()
                            }

                            Event("cmdUpdateProjectFolders", hashCode()).post(0L)
                        } else
                            toastCheckConnectionOrErrorDefault()

                        // The editor is unlocked and the list refreshed whatever the outcome.
                        setCanBeFocused(holder.etName, true)

                        (parentFragment as? Recycler<*> ?: this@ProjectFolders).refresh()
                    }
                }
            }
        }
    }
    // endregion

}
