/*
 * Shows a project's pages as a reorderable grid beside a large preview of the selected page, and
 * starts the editor, template picker, resize and viewer screens from that page. Selection always
 * goes through onPageSelect, which stores currentPage, redraws the preview and refreshes the
 * action buttons. refreshFromNetwork loads whatever the screen needs and hides the progress view
 * once all of it has arrived. Deleting, duplicating and dragging pages first change project.pages
 * and the adapter items, then send the change to the server. Every launched screen uses request
 * code 9100, so onActivityResult handles all of their results in one place.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.saveLocalProject
import com.dorderio.app.model.saveRemoteProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.activeCompanyIdString as companyId
import com.dorderio.app.utilities.getBrandAssets
import com.dorderio.app.utilities.getBrandingAndSets
import com.dorderio.app.utilities.getMetadata
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.isAnimationEnabled
import com.dorderio.app.utilities.isCustomCompany
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.fetchProject as loadPojo
import com.dorderio.app.utilities.showPdfPage
import com.dorderio.app.utilities.syncUser
import com.dorderio.app.utilities.test.pageOrder
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastUnexpectedError as toastError
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.adjustForOrientation
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.showWithContentDescriptions as showCompat
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.placeToaster as toastOnLongClick
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import analytics.Analytics
import common.CornerTransformation as RoundedCornersTransformation
import config.ConfigLoader as ApiConfig
import pullout.ApiResponse as PullOutPageOrder
import fragments.RestrictedRecyclerFragment
import com.dorderio.app.fragments.create.RestrictedTemplateTypeToken
import common.getBooleanPref
import extensions.isAlive
import helpers.removeFragment
import extensions.args as requiredArguments
import com.dorderio.core.util.toolbarActivity
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.android.synthetic.main.fragment_page_order.*
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.topPadding
import org.json.JSONArray
import org.json.JSONObject
import logging.logDebug
import logging.logException
import logging.logInfo
import tools.selectPages
import resources.displayMetrics
import resources.dp as dpToPx
import helpers.formatNumber
import resources.isPortrait
import ui.applyInsetPadding as setUpInsets
import ui.updateLayout

/**
 * Keeps project.pages and the adapter items in step; while canModifyPages is true, items holds one
 * extra blank page at the end for the add tile.
 */
open class PageOrder : RestrictedRecyclerFragment<ProjectPage>() {
    companion object {
        /**
         * The default index for an initially shown page, as a 0-based position.
         */
        const val initialPageIndex = 0
    }

    override val screen = Screen.PAGE_ORDER

    /**
     * Set in onCreate from the "argProject" argument, and replaced whenever updateProject or a
     * "cmdUpdateProjectInPageOrder" event delivers a newer copy.
     */
    lateinit var project: Project
    /**
     * Null until it is read from the saved state or arguments, or fetched in refreshFromNetwork;
     * canModifyPages, canUseRestrictedTemplate and updateButtons all depend on it.
     */
    var restrictedTemplate: RestrictedTemplate? = null
    /**
     * A 0-based index into project.pages; the editor arguments use 1-based numbers, so it is
     * shifted by one in both directions.
     */
    var currentPage = 0
    /**
     * A one-shot flag: setUpDragAndDrop sets it, and the first ViewHolder that is created clears
     * it and shows the drag hint.
     */
    var showShowcase = false
    /**
     * True when the editor was last opened from an activity that is not a ContainerActivity; in
     * that case onResume and onPageSelect skip updateButtons.
     */
    var isStandalone = false

    /**
     * Page ids for which a "cmdOnTheFlyJpegIsNowThere" event arrived with flag false; onPageSelect
     * shows a placeholder drawable for them instead of loading the preview URL. The set is backed
     * by a ConcurrentHashMap.
     */
    val readyPageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * index is the 0-based position where the new page goes; AddPageViewHolder passes -1 to mean
     * after the last page.
     */
    fun addPage(index: Int = currentPage + 1) {
        // Does nothing while restrictions are still empty for a template-based project, or when
        // checkOnline returns true.
        if (project.isTemplateAvailable && restrictions.length() == 0 || checkOnline(activity))
            return

        // A visible progress view marks an operation in flight, so repeated taps are ignored.
        if (progressMain?.visibility == View.VISIBLE)
            return

        // A public restricted template routes adding through the template picker. Example: with
        // currentPage 2 the default index is 3, so 5 pages send "index" 3 and 3 pages send -1.
        if (restrictedTemplate?.isPublic == true) {
            showProgress(View.VISIBLE)

            // The picker's flow type depends on whether this fragment runs inside a
            // ContainerActivity; the result returns to onActivityResult under code 9100.
            startActivityForResult(
                activity?.intentFor<PickTemplateActivity>(
                    "index" to if (index >= 0 && project.pages.size > index) index else -1,
                    "argProject" to project.toJsonString(),
                    "argRestrictions" to restrictions.toString(),
                    "argRestrictedTemplate" to restrictedTemplate!!.toJsonString(),
                    "argShowSet" to true,
                    "argPickTemplateFlowType" to if (activity is ContainerActivity)
                        PickTemplateFlow.ADD_PAGE
                    else
                        PickTemplateFlow.EDITOR_ADD_PAGE
                ),
                9100
            )
        } else if (!isDorderioApp) {
            // Otherwise, outside the isDorderioApp build, the editor itself adds the page through
            // the JavaScript bridge.
            showProgress(View.VISIBLE)

            // The new page copies the size and unit of the last page when appending, or else of
            // the current page.
            val page = if (index < 0)
                project.pages.last()
            else
                project.pages[currentPage]

            // page_number is 1-based and is left out when appending, so index 3 with 5 pages
            // yields 'page_number': 4.
            startActivityForResult(
                activity?.intentFor<DesignEditorActivity>(
                    "argProject" to project.toJsonString(),
                    "argEditorCurrentPage" to currentPage + 1,
                    "argPreviewBlankSize" to Size(page.width, page.height).toJsonString(),
                    "argKeepPageOrderOpen" to true,
                    "argOnEditorLoadedJsStringToRun" to "AppBridge.project.call('design', 'add', " +
                            "{ ${if (index < 0 || project.pages.size <= index) "" else "'page_number': " + (index + 1) + ", "}" +
                            "'size' : {'width': ${page.width}, 'height': ${page.height}, 'unit': '${page.unit}'} }" +
                            ");"
                )?.addFlags(
                    // Bring an already open editor to the front instead of stacking a new one
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
                9100
            )
        }
    }

    /**
     * Opens the current page with its animation shown, or resets the selection to the first page
     * when currentPage is out of range.
     */
    fun animatePage() {
        logDebug("PageOrder onPageAnimation: $currentPage")
        if (currentPage in 0 until project.pages.size) {
            if (progressMain?.visibility == View.VISIBLE)
                return

            openPageWithAnimation(currentPage)
        } else {
            onPageSelect(0, true)
        }
    }

    /**
     * Asks for confirmation first, because picking a new template for the current page resets its
     * changes; the picker then receives the current 0-based index.
     */
    fun onPageChangeTemplate() {
        if (progressMain?.visibility == View.VISIBLE)
            return

        alertCompat(R.string.changing_the_design_template_will_reset_your_changes_are_you_sure_q, R.string.change_template_q) {
            logDebug("PageOrder onPageChangeTemplate: $currentPage")
            positiveButton(R.string.change_template) {
                showProgress(View.VISIBLE)
                startActivityForResult(
                    activity?.intentFor<PickTemplateActivity>(
                        "index" to currentPage,
                        "argProject" to project.toJsonString(),
                        "argRestrictions" to restrictions.toString()
                    ),
                    9100
                )
            }
            negativeButton(android.R.string.cancel) {}
        }.showCompat()
    }

    /**
     * Only the page at currentPage is drawn as selected.
     */
    override fun isItemSelected(position: Int) = position == currentPage

    /**
     * Every call also reselects currentPage, so the preview and buttons follow the new item list.
     */
    override fun setItems(items: Collection<ProjectPage>?) {
        // An empty trailing page stands for the "add page" tile
        super.setItems(if (items != null && canModifyPages) items + ProjectPage() else items)
        onPageSelect()
    }

    /**
     * Returns the adapter position of the current page.
     */
    override val headerLayout: Int
        get() = getAdapterPosition(currentPage)

    /**
     * The touch listener on the preview only feeds a gesture detector and never calls
     * performClick, which is why the accessibility lint is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Registers the buttons and the list with the pageOrder helper object, before any
        // listeners are set on them.
        pageOrder.button.addPage.set(bAdd)
        pageOrder.button.delete.set(bDelete)
        pageOrder.button.duplicate.set(bDuplicate)
        pageOrder.button.resize.set(bResize)
        pageOrder.button.changeTemplate.set(bChangeTemplate)
        pageOrder.button.animation.set(bAnimation)
        pageOrder.pageList.set(recyclerView)

        // A new view starts with no page ids marked as ready.
        readyPageIds.clear()

        // 6 dp of padding on every side except the top, which the next step sets back to 0.
        val padding = 6.dpToPx
        recyclerView.setPadding(padding, padding, padding, padding)

        recyclerView.topPadding = 0

        val isPortrait = isPortrait()

        // The options panel is adjusted only while it is visible; otherwise svOptions is null and
        // the calls on it are skipped.
        val svOptions = (view?.findViewById<View>(R.id.svOptions) as View).takeIf { it.visibility == View.VISIBLE }

        // In two-column mode the preview and the page list sit side by side in portrait and are
        // stacked in landscape. PullOutPageOrder keeps its own layout in both branches.
        if (isShowingTwoColumns() && this !is PullOutPageOrder) {
            rlCurrentPage.updateLayout {
                layoutParams.width = if (isPortrait) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                layoutParams.height = if (isPortrait) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            }

            rlPages.updateLayout {
                layoutParams.width = 0
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            recyclerView.setUpInsets()

            svOptions?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

            svOptions?.updateLayout {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(6.dpToPx, 6.dpToPx, 6.dpToPx, 6.dpToPx)
            }
        } else if (this !is PullOutPageOrder) {
            // Single-column mode: the list fills the height, and the preview wraps its width
            // unless its height already matches the parent.
            rlCurrentPage.updateLayout {
                if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT)
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            rlPages.updateLayout {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            svOptions?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

            svOptions?.updateLayout {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 2.dpToPx
            }
        }

        // Drag and drop is attached only when isPagingEnabled is false, which happens once the
        // user, cached data, restrictions and template are all loaded.
        if (!isPagingEnabled())
            setUpDragAndDrop()

        // A horizontal fling moves through the pages and wraps around at both ends; the direction
        // is mirrored between portrait and landscape.
        val flingGestures = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(event1: MotionEvent?, event2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                // In portrait a rightward fling (velocityX > 0) goes to the next page, so with
                // four pages a fling on the last one returns to page 0.
                if (if (isPortrait) velocityX > 0 else velocityX < 0)
                    onPageSelect(if (currentPage < getItemPosition(project.pages.lastIndex)) currentPage + 1 else 0)
                else if (if (isPortrait) velocityX < 0 else velocityX > 0)
                    onPageSelect(if (currentPage > 0) currentPage - 1 else getItemPosition(project.pages.lastIndex))

                // The pressed state is cleared so that a fling does not also look like a tap on
                // the preview.
                if (velocityX != 0f)
                    rlCurrentPage?.isPressed = false

                return velocityX != 0f
            }
        })

        // Touches go to the fling detector first, while a plain tap on the preview opens the
        // current page in the editor.
        rlCurrentPage.setOnTouchListener { _, event -> flingGestures.onTouchEvent(event) }
        rlCurrentPage.setOnClickListener { openPage(currentPage) }

        bAdd.setOnClickListener { addPage() }
        bDelete.setOnClickListener { onPageDelete() }
        bDuplicate.setOnClickListener { duplicatePage() }
        bResize.setOnClickListener { resizePage() }
        bChangeTemplate.setOnClickListener { onPageChangeTemplate() }
        bAnimation.setOnClickListener { animatePage() }

        // The transition name matches the one passed to makeSceneTransitionAnimation in openPage
        // and openPageWithAnimation, so the preview animates into the editor.
        ivPage.transitionName = project.encodedId
    }

    /**
     * The project's last page is never removed here; that case opens the dialog for deleting the
     * whole project instead.
     */
    fun onPageDelete() {
        logDebug("PageOrder onPageDelete: $currentPage")

        logInfo("ON PAGE DELETE: $currentPage")

        // An out-of-range currentPage is reset to the first page, and nothing is deleted.
        if (currentPage !in 0 until project.pages.size) {
            onPageSelect(0, true)
            return
        }

        // With one page or none, deleting a page would leave the project empty, so the project
        // delete dialog is shown instead.
        if (project.pages.size <= 1) {
            project.createDeleteDialog(toolbarActivity!!)
            return
        }

        if (progressMain?.visibility == View.VISIBLE)
            return

        // The page is taken from items again inside the confirm handler, so a list that changed
        // while the dialog was open is read as it is then.
        alertCompat(R.string.are_you_sure_you_would_like_to_delete_this_design_q, R.string.delete_design_q) {
            positiveButton(R.string.action_delete) {
                items.getOrNull(currentPage)?.let { page ->
                    showProgress(View.VISIBLE)
                    deleteDesign(page)
                }
            }
            negativeButton(android.R.string.cancel) {}
        }.showCompat()
    }

    /**
     * One column per 100 px of display width, halved in two-column mode: a width of 1080 gives 10
     * columns, or 5 in two-column mode, and a width of 0 gives 2.
     */
    override val defaultSpan: Int get() {
        val span = displaySize.x / 100f / (if (isShowingTwoColumns()) 2 else 1)
        return if (span > 0) span.toInt() else 2
    }

    override val initialItems: List<ProjectPage>
        get() = project.pages

    /**
     * Copies the current page on the server through duplicateDesign, after the same range and
     * progress guards as deleting.
     */
    fun duplicatePage() {
        logDebug("PageOrder onPageDuplicate: $currentPage")
        if (currentPage !in 0 until project.pages.size) {
            onPageSelect(0, true)
            return
        }

        if (progressMain?.visibility == View.VISIBLE)
            return

        // The item comes from the adapter list, which can hold the extra add tile; currentPage has
        // already been checked against project.pages.
        val page = items.getOrNull(currentPage) ?: return

        if (checkOnline(activity)) return
        showProgress(View.VISIBLE)
        duplicateDesign(currentPage, page)
    }

    /**
     * View type 1 is the add tile, as decided by getItemViewType; every other type binds a normal
     * page.
     */
    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectPage> {
        return when (viewType) {
            1 -> AddPageViewHolder(v)
            else -> ViewHolder(v)
        }
    }

    /**
     * index is 0-based. A PDF project opens its own PDF page viewer instead of the editor.
     */
    fun openPage(index: Int) {
        logDebug("PageOrder onPageOpen: $index")
        if (checkOnline(activity) || progressMain?.visibility == View.VISIBLE || index !in 0 until project.pages.size)
            return

        if (project.isPdf) {
            toolbarActivity?.showPdfPage(project, "page_order_screen")
            return
        }

        // Guards against an adapter list shorter than project.pages before items[index] is read.
        if (index >= items.size)
            return

        // Recorded so that onResume knows whether to refresh the buttons when this screen is shown
        // again.
        isStandalone = activity != null && activity !is ContainerActivity

        val jsString = "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[index].id}} )"

        val intent = activity?.intentFor<DesignEditorActivity>(
            "argProject" to project.toJsonString(),
            "argEditorCurrentPage" to index + 1,
            "argOnEditorLoadedJsStringToRun" to jsString
        )

        // Inside a ContainerActivity the editor opens for a result with a shared-element
        // transition; anywhere else an existing editor is brought to the front.
        if (activity is ContainerActivity) {
            val activity = activity ?: return
            val view = ivPage ?: return
            startActivityForResult(
                intent,
                9100,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, project.encodedId).toBundle()
            )
        } else {
            // This branch uses startActivity, so onActivityResult gets no 9100 result from it.
            startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }

    /**
     * Opens the page in the editor with its animation shown
     */
    open fun openPageWithAnimation(index: Int) {
        // Unlike openPage it checks no range, connection or progress state; animatePage does those
        // checks before calling it.
        isStandalone = activity != null && activity !is ContainerActivity

        val jsString = "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[index].id}} )"

        val intent = activity?.intentFor<DesignEditorActivity>(
            "argProject" to project.toJsonString(),
            "argEditorCurrentPage" to index + 1,
            "argOnEditorLoadedJsStringToRun" to jsString,
            "cmdShowAnimation" to true
        )

        val activity = activity ?: return
        val view = ivPage ?: return
        startActivityForResult(
            intent,
            9100,
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, project.encodedId).toBundle()
        )
    }

    /**
     * Starts only the requests for data that is missing, and lets each request's callback decide
     * whether loading has finished.
     */
    override fun refreshFromNetwork() {
        refresh()

        // The flags are captured and changed by the callbacks below. Each request sets its flag to
        // true even when it fails, and records the failure in error.
        var error = false
        var isSetUp = Dorderio.currentUser != null
        var isStaticDataLoaded = Cache.formats.isNotEmpty() && Cache.templateSets.isNotEmpty()
        var isBrandAssetsLoaded = !isCustomCompany || Cache.assets.isNotEmpty()
        var isRestrictionsLoaded = !project.isTemplateAvailable || restrictions.length() > 0
        var isTemplateLoaded = !project.hasTemplateId || restrictedTemplate != null
        var isMustReloadResolved = !project.mustReload
        // Worked out before any request runs: when static data or brand assets were missing at the
        // start, the list is refreshed once more when loading ends.
        val refreshAfterLoading = !isStaticDataLoaded || !isBrandAssetsLoaded

        // Called after each request; finishes once everything missing has arrived
        fun checkCompletion() {
            // isSetUp is not part of this condition; a user sync only counts through the error
            // flag it may set.
            if (isStaticDataLoaded && isBrandAssetsLoaded && isRestrictionsLoaded && isTemplateLoaded && isMustReloadResolved) {
                showProgress(View.GONE)
                if (error)
                    toastError()
                if (refreshAfterLoading)
                    refresh()
                updateButtons()
            }
        }

        // When nothing is missing, loading finishes at once; otherwise the progress view is shown
        // and the add and change-template buttons are hidden until updateButtons runs.
        if (isSetUp && isStaticDataLoaded && isBrandAssetsLoaded && isRestrictionsLoaded && isTemplateLoaded && isMustReloadResolved) {
            checkCompletion()
        } else {
            showProgress(View.VISIBLE)
            bAdd.visibility = View.GONE
            bChangeTemplate.visibility = View.GONE
        }

        // The user sync's callback re-reads Dorderio.currentUser and counts a still missing user
        // as an error.
        if (!isSetUp) {
            activity.syncUser {
                isSetUp = Dorderio.currentUser != null
                if (!isSetUp)
                    error = true
                checkCompletion()
            }
        }

        // With no formats cached the full metadata is fetched; with formats present but no
        // template sets, only branding and sets are loaded.
        if (!isStaticDataLoaded && Cache.formats.isEmpty()) {
            activity.getMetadata { success ->
                if (!success)
                    error = true
                isStaticDataLoaded = true
                checkCompletion()
            }
        } else if (!isStaticDataLoaded) {
            getBrandingAndSets(activity) { success ->
                if (!success)
                    error = true
                isStaticDataLoaded = true
                checkCompletion()
            }
        }

        // Reached only for custom companies with an empty asset cache, since isBrandAssetsLoaded
        // starts as true for everyone else.
        if (!isBrandAssetsLoaded) {
            getBrandAssets(activity, "dorderio") { success ->
                if (!success)
                    error = true
                isBrandAssetsLoaded = true
                checkCompletion()
            }
        }

        // Fetches the current user's permissions for this template under the active company.
        if (!isRestrictionsLoaded) {
            FirestarterK<JSONObject>(
                activity,
                "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId, project.templateId),
                host = ApiConfig.apiUrl
            ) {
                // A failed request keeps the old restrictions; a successful one is posted as
                // "cmdRestrictionsLoaded" together with the template id.
                restrictions = it.result ?: restrictions
                if (it.result == null)
                    error = true
                else
                    Event("cmdRestrictionsLoaded", obj = restrictions, idExtraLong = project.templateId).post(0L)
                isRestrictionsLoaded = true
                checkCompletion()
            }
        }

        // The template is looked up under the active company first.
        if (!isTemplateLoaded) {
            FirestarterK<JSONObject>(
                activity,
                "brand/companies/%1\$s/templates/%2\$s".format(companyId, project.templateId),
                host = ApiConfig.apiUrl
            ) {
                // A missing or unparsable result leaves restrictedTemplate null.
                restrictedTemplate = it.result?.toString()?.deserialize(RestrictedTemplateTypeToken())

                // Custom companies fall back to looking the template up under the "dorderio"
                // company.
                if (restrictedTemplate == null && isCustomCompany) {
                    // Whichever lookup ends, a template it finds is posted as
                    // "cmdRestrictedTemplateLoaded", while a null one only marks an error.
                    FirestarterK<JSONObject>(
                        activity,
                        "brand/companies/%1\$s/templates/%2\$s".format("dorderio", project.templateId),
                        host = ApiConfig.apiUrl
                    ) { response ->
                        restrictedTemplate = response.result?.toString()?.deserialize(RestrictedTemplateTypeToken())
                        val template = restrictedTemplate
                        if (template == null)
                            error = true
                        else
                            Event("cmdRestrictedTemplateLoaded", template).post(0L)
                        isTemplateLoaded = true
                        checkCompletion()
                    }
                } else {
                    val template = restrictedTemplate
                    if (template == null)
                        error = true
                    else
                        Event("cmdRestrictedTemplateLoaded", template).post(0L)
                    isTemplateLoaded = true
                    checkCompletion()
                }
            }
        }

        // Fetches the project again, and refreshes the list only if the new copy no longer has
        // mustReload set.
        if (!isMustReloadResolved) {
            updateProject {
                isMustReloadResolved = true
                if (!project.mustReload) refresh()
                checkCompletion()
            }
        }
    }

    /**
     * Sets the visibility of every action button from the project type, the restrictions and
     * currentPage.
     */
    open fun updateButtons(focusChanged: Boolean = false, force: Boolean = false) {
        // With "function_add_page" alone, changes are allowed only past the template's own pages:
        // with a 3-page template, pages 3 and later qualify. Without a template the size falls
        // back to Int.MAX_VALUE, so no page qualifies.
        val restrictedAccess =
            if (canUseRestrictedTemplate()) {
                when {
                    isFunctionAllowed("function_change_page_order") -> true
                    isFunctionAllowed("function_add_page") -> currentPage >= (restrictedTemplate?.pageList?.size ?: Int.MAX_VALUE)
                    else -> false
                }
            } else
                false

        // Add is hidden for raw PDFs and shown for projects without a template. Otherwise it shows
        // only from the template's last page onward: with 3 template pages (last index 2), page 1
        // hides it and page 2 shows it.
        bAdd.visibility = when {
            !project.isNotRawPdf -> View.GONE
            !project.isTemplateAvailable -> View.VISIBLE
            !canModifyPages || currentPage < (restrictedTemplate?.pageList?.lastIndex ?: Int.MAX_VALUE) -> View.GONE
            else -> View.VISIBLE
        }

        // Delete also shows for a single-page project, where onPageDelete opens the project delete
        // dialog.
        bDelete.visibility = if (project.isNotRawPdf && (restrictedAccess || items.size == 1)) View.VISIBLE else View.GONE
        bDuplicate.visibility = if (project.isNotRawPdf && restrictedAccess) View.VISIBLE else View.GONE
        // The last argument tells the Action checks whether this screen is the pull-out variant.
        bResize.visibility =
            if (Action.RESIZE.visibilityCheck(project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER)) View.VISIBLE else View.GONE
        bChangeTemplate.visibility =
            if (Action.CHANGE_TEMPLATE.visibilityCheck(project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER) && restrictedAccess)
                View.VISIBLE
            else
                View.GONE

        bAnimation.visibility = if (project.isNotRawPdf && isAnimationEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Every screen started from here uses code 9100, so this handles all of them in the same way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9100) {
            // RESULT_OK removes this fragment, and also finishes the activity when it is a
            // ContainerActivity; any other result only hides the progress shown before the launch.
            if (resultCode == Activity.RESULT_OK)
                removeFragment()

            if (resultCode == Activity.RESULT_OK && activity is ContainerActivity) {
                activity?.finish()
            } else {
                showProgress(View.GONE)
            }
        }
    }

    /**
     * Reads the project, restricted template and current page, preferring saved state over the
     * arguments for the last two.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requiredArguments
        // A missing or unreadable project argument yields an empty Project rather than leaving the
        // lateinit field unset.
        project = args.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()

        // onSaveInstanceState writes the template under the same key, so it survives recreation
        // without another request.
        restrictedTemplate = if (savedInstanceState != null && savedInstanceState.containsKey("argRestrictedTemplate"))
            savedInstanceState.getDeserialized("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        else
            args.getDeserialized("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})

        // "argEditorCurrentPage" is 1-based: 3 becomes index 2, and a missing value (read as 0) is
        // clamped to 0.
        currentPage = if (savedInstanceState != null && savedInstanceState.containsKey("index"))
            savedInstanceState.getInt("index")
        else
            Math.max(args.getInt("argEditorCurrentPage") - 1, 0)

        logDebug("PageOrder loadProject: ${project.encodedId}")

        if (savedInstanceState == null)
            logDebug("Project View")

        project.pages.forEachIndexed { index, page ->
            logInfo("${index + 1} : modified ${page.modified} : width ${page.width} : height ${page.height}")
        }
    }

    /**
     * Events not handled here are passed to the toolbar activity's handleEvent.
     */
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.key) {
            "cmdUpdateCurrentPage" -> {
                // idExtra holds a 1-based page number. It is stored in the arguments for
                // recreation, and it is selected only when flag is true.
                if (event.project == project) {
                    val page = event.idExtra
                    arguments?.putInt("argEditorCurrentPage", page)
                    if (event.flag == true)
                        onPageSelect(page - 1)
                }
            }
            "cmdDeleteProject" -> {
                if (event.data == project)
                    closeScreen()
            }
            "cmdHidePageOrderProgress" -> {
                showProgress(View.GONE)
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // A page's image became available: flag false marks the page as ready, and the
                // list scrolls to it.
                if (event.string == project.encodedId) {
                    val idx = items.indexOfFirst { it.id == event.idExtraLong }

                    if (idx > -1) {
                        if (event.flag == false)
                            readyPageIds.add(event.idExtraLong!!)

                        scrollToAdapterPosition(idx)

                        // The preview is redrawn only when the event concerns the page currently
                        // selected and the fragment is still alive.
                        if (idx == currentPage && isAlive)
                            onPageSelect()
                    }
                }
            }
            "cmdFormatSelected" -> {
                closeScreen()
            }
            "cmdUpdateProjectInPageOrder" -> {
                // Only an event for an equal project replaces the local copy; the arguments are
                // updated too, so recreation uses the new data.
                if (event.project == project) {
                    project = event.project!!
                    arguments?.putSerialized("argProject", project)
                    refresh()
                }
            }
            else -> toolbarActivity?.handleEvent(event)
        }
    }

    /**
     * The fullscreen item opens the viewer at the current page, after reloading the project first
     * if it has mustReload set.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        item.itemId == R.id.fullscreen -> {
            // After the reload this method calls itself again, so it opens the viewer once
            // mustReload is clear, or shows an error toast if it is still set.
            if (project.mustReload) {
                showProgress(View.VISIBLE)
                updateProject {
                    showProgress(View.GONE)

                    if (project.mustReload)
                        toastError()
                    else
                        onOptionsItemSelected(item)
                }
            } else {
                startActivity(
                    activity?.intentFor<ViewerActivity>(
                        "argProject" to project.toJsonString(),
                        "argRestrictions" to restrictions.toString(),
                        "argFullscreen" to true,
                        "first_page" to currentPage
                    )
                )
            }

            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Skipped in standalone mode, where the editor was brought to the front instead of being
     * opened for a result.
     */
    override fun onResume() {
        super.onResume()
        if (!isStandalone)
            updateButtons(focusChanged = false, force = true)
    }

    /**
     * Stores the 0-based currentPage under "index", which onCreate reads back before it falls back
     * to the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("index", currentPage)

        restrictedTemplate?.let { outState.putSerialized("argRestrictedTemplate", it) }
    }

    /**
     * forceSave first sends the project to the server, and then the project is fetched again by
     * its encoded id.
     */
    fun updateProject(forceSave: Boolean = false, andDo: (() -> Unit)? = null) {
        if (forceSave)
            saveRemoteProject(activity, project, true, !isDorderioApp)

        // A fetched project replaces the field, is written into the arguments and is saved
        // locally; a null result keeps the current copy.
        loadPojo(activity, project.encodedId) { project: Project? ->
            if (project != null) {
                this.project = project
                arguments?.putSerialized("argProject", this.project)
                activity.saveLocalProject(this.project, true)
            }

            // The callback runs whether or not the fetch returned a project, so callers must check
            // the state themselves.
            andDo?.invoke()
        }
    }

    /**
     * Nothing is removed locally until the server answers with status "success".
     */
    open fun deleteDesign(page: ProjectPage) {
        FirestarterK<JSONObject>(
            activity,
            "business/projects/%1\$s/pages/%2\$s".format(project.encodedId, page.id),
            host = ApiConfig.apiUrl,
            method = MethodType.DELETE
        ) {
            // The index is taken from items before removal, and the page is then removed from both
            // lists so they stay aligned.
            if (it.result?.optString("status") == "success") {
                val idx = items.indexOf(page)
                project.pages.remove(page)
                removeItem(idx)

                // Picks the page to select after removal. With 4 pages, deleting index 1 leaves 3
                // and reselects currentPage; deleting index 3 selects index 2.
                if (idx < project.pages.size - 1)
                    onPageSelect()
                else if (idx > 0)
                    onPageSelect(idx - 1, true)
                else
                    onPageSelect(0, true)

                // Saves and reloads the project so that the local copy matches the server.
                updateProject(forceSave = true)
            } else
                toastError()

            showProgress(View.GONE)
        }
    }

    /**
     * Asks the server for a new page based on page.id and inserts a local copy of the page right
     * after the original.
     */
    open fun duplicateDesign(idx: Int, page: ProjectPage) {
        val body = jo().put("based_on", page.id).toRequestBody()
        // The copy is made before the request, and only its id and format change once the response
        // arrives.
        val duplicated = page.clone()

        FirestarterK<JSONObject>(
            activity,
            "business/projects/%s/pages".format(project.encodedId),
            body,
            ApiConfig.apiUrl
        ) {
            val result = it.result
            // The response must hold either "id" or "design_id"; with neither, an error toast is
            // shown and nothing is inserted.
            if (result == null || !result.has("id") && !result.has("design_id")) {
                toastError()
                showProgress(View.GONE)
            } else {
                // Position just after the original, clamped to the end: duplicating index 2 of 3
                // pages inserts at 3.
                var newIndex = items.indexOf(page) + 1
                duplicated.id = if (result.has("id")) result.getLong("id") else result.getLong("design_id")
                duplicated.format = project.getFormat(duplicated.id)

                // Guards against a missing original (indexOf gives -1, so 0) and against an items
                // list longer than project.pages.
                if (newIndex > project.pages.size)
                    newIndex = project.pages.size

                project.pages.add(newIndex, duplicated)
                addItem(newIndex, duplicated)
                onPageSelect(newIndex, true)

                updateProject(forceSave = true)
                showProgress(View.GONE)
            }
        }
    }

    /**
     * Opens the resize screen for the current page, passing its 1-based number.
     */
    fun resizePage() {
        logDebug("PageOrder onPageResize: $currentPage")
        if (currentPage !in 0 until project.pages.size) {
            onPageSelect(0, true)
            return
        }

        if (progressMain?.visibility == View.VISIBLE)
            return

        startActivityForResult(
            activity?.intentFor<ResizeActivity>(
                "argProject" to project.toJsonString(),
                "argEditorCurrentPage" to currentPage + 1
            ),
            9100
        )
    }

    /**
     * Page changes need a page-based project, access to the restricted template, a loaded template
     * when one is available, and either the page-order or the add-page function.
     */
    val canModifyPages: Boolean
        get() = project.isNotRawPdf && canUseRestrictedTemplate()
                && (!project.isTemplateAvailable || restrictedTemplate != null)
                && (isFunctionAllowed("function_change_page_order") || isFunctionAllowed("function_add_page"))

    /**
     * Returns false only once the user, formats, template sets, custom fonts, restrictions and
     * template are all present and no reload is pending; onCreateView sets up drag and drop only
     * in that state.
     */
    override val isPagingEnabled: Boolean get() {
        if (Dorderio.currentUser != null && Cache.formatsLoaded && Cache.templateSets.isNotEmpty() && Cache.customFonts.isNotEmpty() &&
            (!project.isTemplateAvailable || restrictions.length() != 0) &&
            (!project.hasTemplateId || restrictedTemplate != null) &&
            !project.mustReload
        )
            return false

        return true
    }

    /**
     * Type 1, the add tile, is used only in page-based projects for an item with empty text, such
     * as the blank page that setItems appends.
     */
    override fun getItemViewType(position: Int) = if (!project.isNotRawPdf || items[position].text.isNotEmpty()) 0 else 1

    /**
     * Central selection method: it updates currentPage, the preview, the page labels, the buttons,
     * the scroll position and the list highlight. Indices outside project.pages, or calls after
     * the fragment is gone, are ignored.
     */
    fun onPageSelect(index: Int = currentPage, checkOther: Boolean = false) {
        logDebug("PageOrder onPageSelect: $index")
        if (index !in 0 until project.pages.size || !isAlive)
            return

        // The previous index is kept so that it can be scrolled to afterwards.
        val lastIndex = currentPage
        currentPage = index
        val page = items.getOrNull(index) ?: return
        tvPageFormat.text = page.describe(project, true)
        tvPage.text = formatNumber(index + 1)
        tvStatus.visibility = View.GONE

        // Shared image-request settings: restricted projects bypass the HTTP and memory caches,
        // and previews get rounded corners and a size of half the display along the free axis.
        val modification: Recycler<ProjectPage>.(RequestCreator) -> Unit = {
            if (project.isRestricted)
                it.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

            it.transform(RoundedCornersTransformation(6.dpToPx))
            it.adjustForOrientation(
                if (isShowingTwoColumns()) displayMetrics.widthPixels / 2 else 0,
                if (!isShowingTwoColumns()) displayMetrics.heightPixels / 2 else 0
            )
        }

        // The PDF page callback holds this fragment only weakly, so a late callback is dropped
        // once the fragment is gone.
        val reference = WeakReference(this)

        if (project.isPdf) {
            activity?.let {
                it.selectPages(project, index, ivPage, callback = { creator: RequestCreator ->
                    reference.get()?.modification(creator)
                })
            }
        } else if (readyPageIds.contains(page.id)) {
            // Pages in readyPageIds show the placeholder drawable with rounded corners instead of
            // loading a preview URL.
            loadImageResource(R.drawable.ic_broken_image_gray_24dp, ivPage, modification = {
                it.transform(RoundedCornersTransformation(6.dpToPx))
            })
        } else {
            // Other pages load the preview through the size filter "/877/"; a failed load is only
            // logged.
            loadImageDelayed(
                page.urlWithSizeFilter("/877/"), ivPage, host = this, modification = modification,
                onLoaded = { success: Boolean ->
                    if (!success)
                        logDebug("PageOrder page ${index + 1} preview not loaded: ${page.id}")
                }
            )
        }

        // Buttons depend on currentPage, so they are refreshed after every selection except in
        // standalone mode.
        if (!isStandalone)
            updateButtons(focusChanged = checkOther)

        // Scrolls the list to the new page, then to the previous one when it differs.
        scrollTo(getAdapterPosition(index))

        if (index != lastIndex)
            scrollToAdapterPosition(lastIndex)

        // With a header the adapter positions are shifted by one, so index 2 is reported as
        // position 3.
        notifyItemSelected(index.takeIf { !hasHeader } ?: index + 1)
    }

    /**
     * The preview acts as the list header only in single-column mode.
     */
    override fun headerView() = if (isShowingTwoColumns()) null else rlCurrentPage

    /**
     * The first tap on a page selects it, and a tap on the page that is already selected opens it.
     */
    override fun onItemClick(v: View, position: Int) {
        if (position != currentPage)
            onPageSelect(position, true)
        else
            openPage(position)
    }

    /**
     * Drag and drop needs a page-based project, access to the restricted template and the
     * page-order function; otherwise nothing is attached.
     */
    fun setUpDragAndDrop() {
        if (!project.isNotRawPdf || !canUseRestrictedTemplate() || !isFunctionAllowed("function_change_page_order"))
            return

        ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)

        // The drag hint is shown only when its preference is set and there are at least two pages
        // to reorder.
        showShowcase = getBooleanPref(R.string.prefsShowcasePageOrder) && project.pages.size > 1

        // In the isDorderioApp build an unlock icon appears; a tap on it runs its long click,
        // which shows the drag hint.
        if (isDorderioApp) {
            ivPageOrderUnlocked.visibility = View.VISIBLE
            ivPageOrderUnlocked.toastOnLongClick(R.string.long_press_and_drag_a_design_to_change_the_page_order)
            ivPageOrderUnlocked.setOnClickListener { it.performLongClick() }
        }

        if (showShowcase)
            scrollToAdapterPosition(0)
    }

    /**
     * In apps other than Dorderio this is always true. In the Dorderio app it requires a public
     * template.
     */
    fun canUseRestrictedTemplate() =
        !isDorderioApp || restrictedTemplate?.isPublic == true

    /**
     * Projects without a template allow every function; otherwise restrictions must be loaded and
     * the base class must allow the function.
     */
    override fun isFunctionAllowed(function: String) =
        !project.isTemplateAvailable || restrictions.length() > 0 && super.isFunctionAllowed(function)

    /**
     * A long press on another page selects it, so that page is current while it is being dragged.
     */
    override fun onItemLongClick(v: View, position: Int) {
        if (position != currentPage)
            onPageSelect(position, true)
    }

    override fun hasFixedSize() = true

    override fun canPullToRefresh() = false

    override val layoutId get() = R.layout.fragment_page_order

    override fun getMenuResId() = -1

    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            1 -> R.layout.item_page_add
            else -> R.layout.item_page_order
        }

    /**
     * Binds one page tile: its thumbnail, its 1-based number and the selection markers for
     * currentPage.
     */
    inner class ViewHolder(view: View) : ViewHolderBase(view, true) {
        val cardView: CardView = view.findViewById(R.id.flPreview)
        val imageView: ImageView = view.findViewById(R.id.ivPage)
        val textView: TextView = view.findViewById(R.id.tvPage)
        val selectedIcon: View = view.findViewById(R.id.ivSelected)
        val selectionBox: View = view.findViewById(R.id.vSelectionBox)

        /**
         * The first holder created after showShowcase is set shows the drag hint once it is laid
         * out, and clears the flag so that no other holder repeats it.
         */
        init {
            if (showShowcase) {
                showShowcase = false
                doWhenLaidOut(view) {
                    toast(R.string.long_press_and_drag_a_design_to_change_the_page_order)
                }
            }
        }

        /**
         * Passes the 1-based page number and the page to project.preparePage before binding.
         */
        override fun onPreBind(position: Int, item: ProjectPage) {
            project.preparePage(position + 1, item)
        }

        override fun bind(position: Int, item: ProjectPage) {
            val selected = position == currentPage
            selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (selected) View.VISIBLE else View.GONE

            // The thumbnail loads through runAtPosition, using the same "/877/" size filter as the
            // large preview.
            runAtPosition(position) {
                loadImageDelayed(item.urlWithSizeFilter("/877/"), imageView)
            }

            textView.text = formatNumber(position + 1)
        }
    }

    /**
     * Binds the add tile, which shows no page data; it is registered with the pageOrder helper
     * when created.
     */
    inner class AddPageViewHolder(view: View) : ViewHolderBase(view, false) {
        init {
            pageOrder.button.appendPage.set(view)
            // -1 makes addPage append after the last page.
            view.setOnClickListener { addPage(-1) }
        }

        override fun bind(position: Int, item: ProjectPage) {
        }
    }

    /**
     * Pages can be dragged in all four directions, and swiping is turned off.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
        /**
         * The start and end positions of the current drag, -1 while no drag is in progress;
         * clearView resets them.
         */
        var fromPosition = -1
        var toPosition = -1

        /**
         * Runs when a drag ends, and applies the whole move at once to both lists and to the
         * server.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            var error: Throwable? = null

            try {
                super.clearView(recyclerView, viewHolder)

                // Adapter positions are converted to item positions; a drag that ends where it
                // started does nothing.
                val from = getItemPosition(fromPosition)
                val to = getItemPosition(toPosition)

                if (from != to && from > -1 && to > -1) {
                    Analytics.logEvent("Drag and drop pages")

                    showProgress(View.VISIBLE)

                    // Moves the page by removing and inserting it: dragging index 0 to 2 in
                    // [A,B,C,D] gives [B,C,A,D].
                    project.pages.add(to, project.pages.removeAt(from))
                    items.add(to, items.removeAt(from))

                    // The request body lists every page id in the new order.
                    val jaOrder = JSONArray()
                    for (page in project.pages) {
                        jaOrder.put(jo().put("id", page.id))
                    }

                    val body = jo().put("pages", jaOrder).toRequestBody()

                    // A failed PATCH shows an error toast and refreshes the list.
                    FirestarterK<JSONObject>(
                        activity,
                        "business/projects/%s".format(project.encodedId),
                        body,
                        ApiConfig.apiUrl,
                        method = MethodType.PATCH
                    ) {
                        showProgress(View.GONE)
                        if (it.result == null) {
                            toastError()
                            refresh()
                        }
                    }
                }
            } catch (t: Throwable) {
                error = t
                logException(6, t)
            }

            // Any exception from the move is logged and turned into a generic error toast.
            if (error != null)
                toast(R.string.error)

            // Reset so that the next drag records a new start position in onMove.
            fromPosition = -1
            toPosition = -1

            // Scales the tile back down from the 1.2 set in onSelectedChanged.
            viewHolder.itemView.animate()
                    .setDuration(100)
                    .scaleX(1f)
                    .scaleY(1f)
        }

        /**
         * Only page tiles can be dragged; the add tile gets no drag directions.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
                when (viewHolder) {
                    is ViewHolder -> super.getDragDirs(recyclerView, viewHolder)
                    else -> 0
                }

        /**
         * Only the first move of a drag sets fromPosition, while toPosition follows the latest
         * target.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (progressMain?.visibility == View.VISIBLE)
                return false

            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            // Moves are refused while an operation is in progress.
            if (fromPosition < 0)
                fromPosition = from

            // A page can swap only with another page tile, never with the add tile; moveItem
            // changes only the visible order until clearView runs.
            if (viewHolder is ViewHolder && target is ViewHolder) {
                toPosition = to
                moveItem(from, to)
                return true
            }

            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        /**
         * The tile picked up for dragging grows to 1.2 times its size.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.animate()
                        .setDuration(100)
                        .scaleX(1.2f)
                        .scaleY(1.2f)
            }
        }
    }
}
