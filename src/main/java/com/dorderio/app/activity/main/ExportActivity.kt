/*
 * Shows a project's pages in a horizontal list where the user picks which pages to export. It also
 * hosts an options fragment and, for projects with more than one page, an overview fragment; both
 * act on the same selection. The selection is selectionItems, a list of zero-based page indices.
 * Item clicks, the select-all menu checkbox and incoming "cmdPagesSelected" events all change it,
 * and the new list is then posted to the fragments, each addressed by its hash code.
 * refreshFromNetwork fills one missing piece of cached data or the template restrictions per pass
 * until isPagingEnabled turns false. An action requested while the project name is still being
 * saved waits in pendingAction until the rename request returns.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.withArguments as withArgs
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.calcAspectFitSizeInsideRecyclerItem
import com.dorderio.app.utilities.fetchCompanyDefault
import com.dorderio.app.utilities.fetchDorderioAccess
import com.dorderio.app.utilities.fetchProject as fetchProjectWithId
import com.dorderio.app.utilities.fetchStandardSizes
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.test.export
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.updateItems
import com.dorderio.core.base.recycler.layoutPos
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.recycler.loadUrl
import com.dorderio.core.base.show
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getSerialized as getFromJson
import com.dorderio.core.util.placeToaster
import com.dorderio.core.util.scaleInsideRecyclerItem
import com.dorderio.core.util.symmetricDifference
import com.dorderio.core.util.textString
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import config.ConfigLoader
import extensions.args as ensureArguments
import com.dorderio.app.utilities.isOnline
import extensions.setTarget
import helpers.loadOnTheFlyPreview
import logging.logDebug
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.android.synthetic.main.activity_export.*
import org.json.JSONObject
import com.dorderio.app.model.ProjectPage
import resources.appBarElevation
import ui.doOnApplyInsets as applyWindowInsets
import resources.dp
import resources.isRtl
import ui.setAppBarLiftOnScroll
import views.setMarginBottom as setBottomMargin
import views.setPaddingBottom
import views.setPaddingHorizontal
import views.setPaddingLeft
import views.setPaddingRight
import views.setTextRes as setTextResource

/**
 * Adapter positions equal page indices unless the base class adds a header, in which case
 * onItemClick shifts them by one.
 */
class ExportActivity : RecyclerActivity<ProjectPage>() {

    /**
     * Assigned in onCreate before super.onCreate, and replaced by a "cmdUpdateProject" event that
     * carries an equal project.
     */
    private lateinit var project: Project

    /**
     * Null means the template permissions still have to be fetched. An empty object stands for a
     * project without a template, so isPagingEnabled does not wait for them.
     */
    private var restrictions: JSONObject? = null

    /**
     * Read from the intent as an ordinal. DOWNLOAD and PRINT preselect every page when nothing
     * else decides the selection, and the options fragment receives it as "argExportFlow".
     */
    private var flow = ExportFlow.SHARE

    /**
     * Holds zero-based page indices in the order they were picked, not adapter positions. It is
     * sometimes replaced by a new list and sometimes changed in place.
     */
    private var selectionItems = mutableListOf<Int>()

    private var pendingAction: (() -> Unit)? = null

    /**
     * Each selected page index is reported to the base class as a section header.
     */
    override fun isSectionHeader(position: Int) = position in selectionItems

    /**
     * Looked up by tag in appendAll before a new one is created, so fragments restored after
     * recreation are reused instead of added a second time.
     */
    private var overviewFragment: ScreenFragment? = null

    private var optionsFragment: ScreenFragment? = null

    /**
     * Stays null until onCreateOptionsMenu finds a CheckBox action view; the checkbox menu is only
     * requested for multi-page projects.
     */
    private var checkBox: CheckBox? = null

    /**
     * Sets the checkbox to "at least one page selected" while no listener is attached, so the
     * programmatic change does not run the selection logic, then installs the listener again.
     * force is needed on the first call, because the listener is only ever set here.
     */
    private fun syncSelectAll(force: Boolean) {
        val shouldBeChecked = selectionItems.isNotEmpty()

        if (checkBox == null)
            return

        // Without force, a checkbox that already shows the right state keeps its existing
        // listener.
        if (!force && checkBox?.isChecked == shouldBeChecked)
            return

        checkBox?.setOnCheckedChangeListener(null)

        checkBox?.isChecked = shouldBeChecked

        // Changes that arrive while the checkbox is not shown are ignored.
        checkBox?.setOnCheckedChangeListener { button, isChecked ->
            if (button?.isShown == true) {
                val all = project.pages.indices.toMutableList()

                // Unchecking while only part of the pages is selected selects all of them instead
                val selectAll = isChecked || selectionItems.symmetricDifference(all).isNotEmpty()

                // Example with 3 pages and selection [0, 2]: unchecking gives a symmetric
                // difference with [0, 1, 2] of {1}, so the checkbox is ticked again and all pages
                // are selected. Unchecking while all three are selected gives an empty difference
                // and clears the selection.
                if (!isChecked && selectAll)
                    // This re-enters the listener with isChecked true. The nested call also
                    // selects all pages and notifies the fragments, so the outer call repeats the
                    // same result.
                    checkBox?.isChecked = true

                // A fresh list is assigned, either all indices or an empty list.
                selectionItems = if (selectAll) all else mutableListOf()

                // Rebinds the pages so their selection marks follow the new list.
                reloadData()

                notifySelectionChanged()
            }
        }
    }

    /**
     * After the base class appends items, attaches the fragments if they are not there yet. The
     * overview is only wanted when the project has more than one page.
     */
    override fun appendAll(items: Collection<ProjectPage>?) {
        super.appendAll(items)

        if (overviewFragment == null && project.pages.size > 1) {
            overviewFragment = supportFragmentManager.findFragmentByTag(Screen.EXPORT_OVERVIEW.name) as? ScreenFragment
        }

        if (optionsFragment == null) {
            optionsFragment = supportFragmentManager.findFragmentByTag(Screen.EXPORT_OPTIONS.name) as? ScreenFragment
        }

        // Both new fragments receive the current selection under "item" as one snapshot taken
        // before either is shown.
        if ((overviewFragment == null && project.pages.size > 1) || optionsFragment == null) {
            val total = ArrayList(selectionItems)

            if (overviewFragment == null && project.pages.size > 1) {
                val fragment = Screen.EXPORT_OVERVIEW.create()
                fragment.withArgs(
                    "argProject" to project.toJson(),
                    "index" to index
                )
                overviewFragment = fragment

                overviewFragment!!.ensureArguments().putIntegerArrayList("item", total)

                showScreenFragmentDefaults(overviewFragment!!, R.id.overviewContainer)
            }

            if (optionsFragment == null) {
                val fragment = Screen.EXPORT_OPTIONS.create()
                fragment.withArgs(
                    "argProject" to project.toJson(),
                    "argExportFlow" to flow.ordinal
                )
                fragment.setTarget(spToolsVersion)
                optionsFragment = fragment

                // Restrictions go in only when already known. Otherwise refreshFromNetwork posts
                // "cmdRestrictionsLoaded" once they arrive.
                if (restrictions != null)
                    optionsFragment!!.ensureArguments().putString("argRestrictions", restrictions.toString())

                optionsFragment!!.ensureArguments().putIntegerArrayList("item", total)

                showScreenFragmentDefaults(optionsFragment!!, R.id.optionsContainer)
            }
        }
    }

    /**
     * The checkbox menu is used only with more than one page; otherwise 0 is returned in place of
     * a menu resource.
     */
    override fun getMenuResId() = if (project.pages.size > 1) R.menu.checkbox else 0

    /**
     * A view cache size of 0 keeps no off-screen views in the cache, so pages that scroll back
     * into view go through bind again.
     */
    override fun setUpRecyclerView() {
        recyclerView.setItemViewCacheSize(0)

        reset()

        (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    /**
     * Falls back to the window's content view when the layout has no coordinatorLayout.
     */
    override fun getSnackbarAnchorView(): View? = coordinatorLayout ?: findViewById(android.R.id.content)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        initialize()

        export.largePageList.set(recyclerView)
        export.textField.projectName.set(etProjectName)

        // Handle broken page image

        brokenPageIds.clear()

        // For example, a 1080 px wide screen gives 54 px of horizontal padding.
        val initialHorizontalPadding = screenSize.x / 20

        // Add a little breathing space at the bottom of the list
        recyclerView.apply {
            setPaddingBottom(paddingTop * 2)
            setPaddingHorizontal(initialHorizontalPadding)
        }

        // The system inset on the leading edge is added to the base padding, on the right in RTL.
        // For example, a 48 px inset plus 54 px gives 102 px.
        recyclerView.applyWindowInsets {
            if (isRtl)
                setPaddingRight(it.systemWindowInsetRight + initialHorizontalPadding)
            else
                setPaddingLeft(it.systemWindowInsetLeft + initialHorizontalPadding)
        }

        // In landscape the app bar lifts on scroll and the content is padded on its trailing edge.
        // The overview container grows by the bottom inset and gets a bottom margin of the same
        // size.
        if (isLandscape) {
            appBarLayout?.setAppBarLiftOnScroll(true)
            llContent?.applyWindowInsets {
                if (isRtl)
                    setPaddingLeft(it.systemWindowInsetLeft)
                else
                    setPaddingRight(it.systemWindowInsetRight)
            }
            // The height is read once, outside the inset listener, so repeated inset callbacks add
            // the inset to the original height instead of piling up.
            val initialHeight = overviewContainer.layoutParams.height
            overviewContainer.applyWindowInsets {
                layoutParams.height = initialHeight + it.systemWindowInsetBottom
                setBottomMargin(it.systemWindowInsetBottom)
            }
        } else {
            // In portrait the options container's bottom margin is set to the negative sum of the
            // top and bottom insets.
            optionsContainer.applyWindowInsets {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    -it.systemWindowInsetTop - it.systemWindowInsetBottom
            }
        }

        // A single-page project never gets an overview fragment, so its container is hidden.
        if (project.pages.size == 1)
            overviewContainer.visibility = View.GONE

        // Only projects that are not raw PDFs can be renamed here. For raw PDFs the name field is
        // hidden and onCreate puts the title in the toolbar instead.
        if (project.isNotRawPdf) {
            etProjectName.setText(project.title)
            etProjectName.clearFocusOnImeAction()

            // The name is saved when the field loses focus, and only if it differs from the
            // current title.
            etProjectName.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    val title = etProjectName.textString()

                    if (title != project.title) {
                        setLoading()

                        val joProject = JSONObject().put("name", title)

                        // PATCHes the design under the active company with a body of {"name":
                        // title}. The success callback always runs and clears pendingAction,
                        // whether or not the rename was accepted.
                        FirestarterK<JSONObject>(
                            this@ExportActivity,
                            String.format(
                                "brand/companies/%1\$s/designs/%2\$s",
                                getActiveCompanyIdString(),
                                project.encodedId
                            ),
                            joProject.toRequestBody(),
                            ConfigLoader.getAuthToken(),
                            method = MethodType.PATCH,
                            success = {
                                if (it.code == 200) {
                                    // The local title changes only after the server answers 200.
                                    project.title = title

                                    updateProjectInCachesWithDefaults(project)

                                    toast(R.string.finished)
                                } else {
                                    // Here project.title is unchanged, so the field is reset to
                                    // the old name right after.
                                    toastRequestProcessingError()
                                }

                                stopRefreshing()

                                etProjectName?.setText(project.title)

                                pendingAction?.invoke()
                                pendingAction = null
                            }
                        )
                    }
                }
            }
        } else {
            etProjectName.visibility = View.GONE
        }
    }

    override val initialItems get() = project.pages

    override val layoutResId get() = R.layout.activity_export

    override val isItemSelectable get() = true

    override fun getItemLayoutRes(position: Int) = R.layout.item_page_export

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectPage> = ViewHolder(v)

    override fun shouldClearFocus(editText: EditText?): Boolean = true

    /**
     * Toggles the clicked page in or out of the selection, then updates the item, the fragments
     * and the checkbox.
     */
    override fun onItemClick(v: View, position: Int) {
        // The only page of a single-page project cannot be deselected.
        if (project.pages.size == 1 && selectionItems.size == 1)
            return

        // remove returns false when the index was not selected, and the index is then added to the
        // end.
        if (!selectionItems.remove(position))
            selectionItems.add(position)

        // Converts the page index to an adapter position. For example, page 2 becomes position 3
        // when there is a header.
        notifyItemChanged(position + (if (hasHeader()) 1 else 0))

        notifySelectionChanged()

        syncSelectAll(force = false)
    }

    /**
     * Events addressed to one receiver carry that receiver's hashCode in number, and anything not
     * matched here goes to handleEvent.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdKillExportActivity" -> finish()
            "cmdExecuteAction" -> {
                // Ignores execute requests meant for another instance.
                if (event.number != hashCode())
                    return

                // Clearing focus runs the focus listener first, which may start a rename; the
                // title comparison below then decides whether the action must wait.
                etProjectName.clearFocus()

                // While a rename is being saved, the action is held in pendingAction and only
                // runs after the request completes. onPause drops it.
                if (!project.isNotRawPdf || etProjectName.textString() == project.title) {
                    // Forwards the request to the options fragment, addressed by its hash code.
                    optionsFragment?.let {
                        Event("cmdExecuteAction", number = it.hashCode(), data = event.data).post(0L)
                    }
                } else {
                    // Runs once the project name has been saved
                    pendingAction = {
                        optionsFragment?.let {
                            Event("cmdExecuteAction", number = it.hashCode(), data = event.data).post(0L)
                        }
                    }
                }
            }
            "cmdPagesSelected" -> {
                if (event.number == hashCode()) {
                    // The incoming list is copied, so later changes here are made on a separate
                    // list.
                    val selection = event.data as MutableList<Int>
                    val previousSelection = selectionItems

                    selectionItems = selection.toMutableList()

                    // Each index whose selection state changed is passed to
                    // scrollToAdapterPosition. For example, going from [0, 1] to [1, 3] passes 0
                    // and 3.
                    selection.symmetricDifference(previousSelection)
                        .forEach { scrollToAdapterPosition(it) }

                    syncSelectAll(force = false)

                    // extra holds the sender's hash code. A change from the overview is relayed to
                    // the options fragment; any other sender's change goes to the overview, and
                    // nothing is sent if there is none.
                    val sender = event.extra as Int
                    val overview = overviewFragment
                    val receiverHashCode =
                        if (overview != null && sender == overview.hashCode()) optionsFragment?.hashCode()
                        else overview?.hashCode()

                    if (receiverHashCode != null)
                        Event("cmdPagesSelected", number = receiverHashCode, data = selectionItems).post(0L)
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The page id arrives in delay. A flag of false marks that page as broken so bind
                // shows the placeholder.
                if (event.text == project.encodedId) {
                    items.firstOrNull { event.delay == it.pageId }?.let { page ->
                        if (event.flag == false)
                            brokenPageIds += page.pageId

                        scrollToAdapterPosition(items.indexOf(page))
                    }
                }
            }
            "cmdUpdateProject" -> {
                // The intent extra is rewritten so a recreated activity reads the latest project
                // in onCreate.
                if (project == event.project) {
                    project = event.project!!

                    intent?.putExtra("argProject", project.toJson())

                    // Items are refreshed now only if no data is still missing; otherwise
                    // refreshFromNetwork does it later.
                    if (!isPagingEnabled)
                        updateItems()
                }
            }
            else -> handleEvent(event)
        }
    }

    /**
     * True while formats, template sets, custom fonts or needed restrictions are missing, and
     * always true for PDF projects.
     */
    override val isPagingEnabled: Boolean
        get() = !(Cache.hasFormats && Cache.templateSets.isNotEmpty() && Cache.customFonts.isNotEmpty() &&
            (!project.isTemplateAvailable || restrictions != null) && !project.isPdf)

    /**
     * Each call fetches one missing piece, in this order: formats, template sets or fonts, access
     * data, then restrictions. A successful callback calls this method again to pick up the next
     * gap.
     */
    override fun refreshFromNetwork() {
        fun callback(success: Boolean) {
            when {
                // A failed fetch ends the chain and stops the refresh indicator.
                !success -> stopRefreshing()
                else -> {
                    if (isPagingEnabled)
                        refreshFromNetwork()
                    else {
                        updateItems()

                        stopRefreshing()
                    }
                }
            }
        }

        // Nothing is missing, so the items are updated directly.
        if (!isPagingEnabled)
            callback(true)
        else {
            when {
                Cache.formats.isEmpty() -> fetchCompanyDefault { callback(it) }
                Cache.templateSets.isEmpty() || Cache.customFonts.isEmpty() ->
                    fetchStandardSizes(::callback)
                !Cache.hasFormats -> fetchDorderioAccess("dorderio") { callback(it) }
                project.isTemplateAvailable && restrictions == null ->
                    FirestarterK<JSONObject>(
                        this,
                        String.format(
                            "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me",
                            getActiveCompanyIdString(),
                            project.templateId
                        ),
                        authToken = ConfigLoader.getAuthToken(),
                        success = {
                            stopRefreshing()

                            val json = it.json

                            if (json != null) {
                                // Restrictions are stored and broadcast with the template id in
                                // delay. This branch does not recurse; if json is null they stay
                                // null and a later refresh asks again.
                                restrictions = json

                                Event(
                                    "cmdRestrictionsLoaded",
                                    data = restrictions,
                                    delay = project.templateId
                                ).post(0L)

                                updateItems()
                            } else {
                                toastRequestProcessingError()
                            }
                        }
                    )
                else -> {
                    // Reached when nothing is missing but paging stays on, as for PDF projects.
                    updateItems()

                    stopRefreshing()
                }
            }
        }

        // PDF projects are fetched again on every refresh, and a non-null result updates the
        // caches.
        if (project.isPdf) {
            setProgressVisibility(View.VISIBLE)

            fetchProjectWithId(project.encodedId) { project ->
                setProgressVisibility(View.GONE)

                if (project != null)
                    updateProjectInCachesWithDefaults(project)
            }
        }
    }

    /**
     * Ids of pages whose on-the-fly preview failed. The set is backed by ConcurrentHashMap, so it
     * can be read and written without extra locking.
     */
    private val brokenPageIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Intent and saved-state values are read before super.onCreate. Any overridden member that
     * reads project, such as initialItems or getMenuResId, therefore finds it set if the base
     * class calls it during creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Falls back to an empty Project, which the check at the end of this method closes.
        project = intent.extras?.getFromJson("argProject", object : TypeToken<Project>() {}) ?: Project()
        flow = ExportFlow.values()[intent.getIntExtra("argExportFlow", flow.ordinal)]
        // Saved state takes precedence over the intent. Without either, restrictions stay null
        // only when a template's permissions still have to be fetched.
        restrictions =
            if (savedInstanceState?.containsKey("argRestrictions") == true) {
                JSONObject(savedInstanceState.getString("argRestrictions")!!)
            } else if (intent.hasExtra("argRestrictions")) {
                JSONObject(intent.getStringExtra("argRestrictions")!!)
            } else {
                if (project.isTemplateAvailable)
                    null
                else
                    JSONObject()
            }

        super.onCreate(savedInstanceState)

        // A single page is always selected. Otherwise the first match wins: saved state, then the
        // intent's "item", then index, then flow. For example, DOWNLOAD with 4 pages and none of
        // the others gives [0, 1, 2, 3], while SHARE with none of them starts empty.
        if (project.pages.size == 1)
            selectionItems.add(0)
        else
            when {
                savedInstanceState?.containsKey("item") == true -> selectionItems =
                    savedInstanceState.getIntegerArrayList("item")!!
                intent.hasExtra("item") -> selectionItems = intent.getIntegerArrayListExtra("item")!!
                index > -1 -> {
                    selectionItems.add(index)

                    // selectedPosition is set only on a fresh start, not after recreation.
                    if (savedInstanceState == null)
                        selectedPosition = index
                }
                flow == ExportFlow.DOWNLOAD || flow == ExportFlow.PRINT -> selectionItems.addAll(project.pages.indices)
            }

        logDebug("Export onCreate")

        // Non-raw PDFs show their name in the editable field instead of the toolbar title.
        this.title = if (project.isNotRawPdf) null else project.title

        if (project.encodedId.isEmpty() || project.pages.isEmpty()) {
            finish()
        }
    }

    override val isAppBarLiftOnScroll get() = super.isAppBarLiftOnScroll || isLandscape

    /**
     * Registers the CheckBox action view and forces a sync so that its listener gets installed.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        with(super.onCreateOptionsMenu(menu)) {
            (menu?.findItem(R.id.checkbox)?.actionView as? CheckBox)?.let {
                export.checkBox.selectAll.set(it)
                this@ExportActivity.checkBox = it
                it.setPaddingHorizontal(dp(8))
                it.placeToaster(android.R.string.selectAll)

                syncSelectAll(force = true)
            }

            return this
        }
    }

    /**
     * Outside landscape the toolbar gets elevation once scrolled past 4 px. An offset of -10
     * raises it, while -3 leaves it at 0.
     */
    override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
        appBarOffset = verticalOffset

        currentScreen?.onOffsetChanged(layout, verticalOffset)

        if (!isLandscape)
            toolbarContainer?.elevation = if (verticalOffset < -4) appBarElevation else 0f
    }

    /**
     * A held action is dropped so it cannot run after the user leaves this screen.
     */
    override fun onPause() {
        pendingAction = null
        super.onPause()
    }

    /**
     * Both values are read back in onCreate ahead of the intent extras.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList("item", ArrayList(selectionItems))
        restrictions?.let { outState.putString("argRestrictions", it.toString()) }
    }

    /**
     * Sends the current selection to each fragment that exists; single-page projects have no
     * overview.
     */
    private fun notifySelectionChanged() {
        overviewFragment?.let { fragment ->
            Event("cmdPagesSelected", number = fragment.hashCode(), data = selectionItems).post(0L)
        }
        optionsFragment?.let { fragment ->
            Event("cmdPagesSelected", number = fragment.hashCode(), data = selectionItems).post(0L)
        }
    }

    inner class ViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        private val ivPage: ImageView = v.findViewById(R.id.ivPage)
        private val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        private val tvPageFormat: TextView = v.findViewById(R.id.tvPageFormat)
        private val ivSelected: View = v.findViewById(R.id.ivSelected)
        private val vSelectionBox: View = v.findViewById(R.id.vSelectionBox)

        /**
         * Passes the 1-based page number, which is why 1 is added to the position.
         */
        override fun onPreBind(position: Int, item: ProjectPage) {
            project.cancelPing(position + 1, item)
        }

        override fun bind(position: Int, item: ProjectPage) {
            val link = item.getImageUrl("/877/")
            // Selection marks are only shown for multi-page projects.
            val selectable = project.pages.size > 1 && position in selectionItems

            ivSelected.visibility = if (selectable) View.VISIBLE else View.GONE
            vSelectionBox.visibility = if (selectable) View.VISIBLE else View.GONE
            // The status line stays hidden unless the image fails to load below.
            tvStatus.visibility = View.INVISIBLE
            tvPageFormat.text = item.describeFormat(project, short = false)
            // Pages marked broken by a failed preview get a placeholder icon instead of a network
            // load.
            if (item.pageId in brokenPageIds) {
                loadImage(
                    R.drawable.ic_broken_image_gray_24dp,
                    ivPage,
                    options = { it.fit().centerInside() }
                )
            } else {
                // The check against layoutPos drops the callback if the holder has been rebound to
                // another position by the time layout completes.
                whenLaidOutInRecycler(ivPage) {
                    if (layoutPos == position) {
                        // Fits the page's aspect ratio into 90% of the item space, minus 10 dp of
                        // padding and the height of the format label under the image.
                        val size = this@ExportActivity.calcAspectFitSizeInsideRecyclerItem(
                            Size(item.width, item.height),
                            spaceMultiplier = 0.9f,
                            paddingPx = dp(10),
                            infoBelowImageHeightPx = tvPageFormat.height
                        )

                        // A non-positive size falls back to -1, which is MATCH_PARENT in
                        // ViewGroup.LayoutParams.
                        layoutParams.width = if (size.width > 0f) size.width.toInt() else -1
                        layoutParams.height = if (size.height > 0f) size.height.toInt() else -1
                        requestLayout()

                        // Projects with caching disabled skip Picasso's disk and memory stores.
                        // The vertical padding leaves room for the format label.
                        val modification: Recycler<*>.(RequestCreator) -> Unit = {
                            if (project.isCacheDisabled)
                                it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                            it.scaleInsideRecyclerItem(
                                this,
                                horizontalPadding = dp(10),
                                verticalPadding = tvPageFormat.height + dp(10)
                            )
                        }

                        // Printable projects use an on-the-fly preview; the others load the page
                        // URL, where a blank link becomes null.
                        if (project.isPrintable == true)
                            this@ExportActivity.loadOnTheFlyPreview(
                                project,
                                position,
                                this,
                                options = { creator, _ ->
                                    recycler?.let { modification(it, creator) }
                                }
                            )
                        else
                            this@ExportActivity.loadImageDelayed(
                                link.takeIf { it.isNotBlank() },
                                this,
                                sizeView = this,
                                options = modification,
                                onError = { loaded ->
                                    if (!loaded && layoutPos == position) {
                                        // If the failed page is the editor's current page and the
                                        // device is online, the preview URL from the intent is
                                        // loaded instead. The intent extra is 1-based and defaults
                                        // to 0, so without it no page matches.
                                        recycler?.activity?.let { activity ->
                                            if (position == activity.intent.getIntExtra("argEditorCurrentPage", 0) - 1
                                                && activity.isOnline()) {
                                                val previewUrl = activity.intent.getStringExtra("argPreviewUrl")
                                                if (!previewUrl.isNullOrEmpty()) {
                                                    this@ViewHolder.loadUrl(previewUrl, ivPage, options = modification)
                                                }
                                            }

                                            (recycler as? ExportActivity)?.let {
                                                // Asks for the 1-based page to be generated as a
                                                // JPEG.
                                                it.project.generateJpegOnTheFly(activity, position + 1, item)
                                            }

                                            // The message depends on whether the device is online
                                            // when the load fails.
                                            tvStatus.setTextResource(
                                                if (activity.isOnline())
                                                    R.string.generating_design_preview
                                                else
                                                    R.string.please_check_your_connection
                                            )

                                            tvStatus.show()
                                        }
                                    }
                                }
                            )
                    }
                }
            }
        }
    }
}
