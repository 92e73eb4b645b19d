/*
 * Shows the PDF tools as a sectioned grid (organize, convert to PDF, convert from PDF and, when
 * available, security), with a tab header that follows the scroll position and scrolls to a
 * section when tapped. A tap goes through selectItem, which checks the user's plan and storage
 * permissions and then opens a PDF picker dialog whose request id is this fragment's hashCode. The
 * picked files come back as cmdFileSelected or cmdFilesSelected events, which start the
 * conversion, merge or security work. Progress from those services arrives as events, or as a JSON
 * status saved in preferences and read in onResume. setStatus shows that status as a progress
 * strip with one action button. The pending fields carry the chosen action, format or project
 * across permission dialogs, upgrades and the next onResume.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ConversionOption
import com.dorderio.app.model.PdfImportStatus as ConvertStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.model.removeFromCache
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfMergeService
import analytics.Analytics
import config.AppInfo as AppConstants
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.checkStorageAccess
import com.dorderio.app.utilities.clearPdfConversion
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.exportPdf as exportProject
import com.dorderio.app.utilities.hasPdfPlan
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfSecurity
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.incrementConvertToPdfUsage
import com.dorderio.app.utilities.incrementPdfToolUsage
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.isPro as isUnlimited
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.promptUpgrade
import com.dorderio.app.utilities.test.convert
import com.dorderio.app.utilities.uploadPickedPdf
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Identifiable
import com.dorderio.core.base.centerContentIfEnoughSpace
import resources.dimen as dimenPx
import resources.dp
import resources.dp as dpFloat
import resources.getString as formatString
import com.dorderio.core.base.gson
import com.dorderio.core.base.recycler.HeaderItemDecoration
import common.remove as removePref
import resources.getString as stringRes
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.SectionedRecyclerScreenFragment
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.ViewLazy
import com.dorderio.core.util.anyDenied
import extensions.args
import com.dorderio.core.util.assertPermissions as checkOrRequestPermissions
import intents.createIntent
import kotlinx.coroutines.withContext as inBackground
import com.dorderio.core.util.ioDispatcher as ioContext
import extensions.isActive as isAlive
import com.dorderio.core.util.itemArg
import com.dorderio.core.util.launchSafely
import logging.logException as logAt
import logging.logError
import logging.logWarning
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.setPickerTitle
import com.dorderio.core.util.setRequestId
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.util.toKeyFormat
import com.dorderio.core.util.nameLowerCase as toKeyName
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.iToast as toastMessage
import com.dorderio.core.util.placeToaster as tooltip
import com.dorderio.core.util.placeToaster as tooltipText
import com.dorderio.core.util.onLaidOut as whenLaidOut
import extensions.withArguments as withArgs
import com.dorderio.flyers.R
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.onesignal.k4_2
import java.util.concurrent.CancellationException

/**
 * Builds its list from getDefaultItems and groups it into sections by each item's runtime class.
 * It also acts as a PDF editing entry point and as the tab header's selection listener.
 */
class ConvertFiles : SectionedRecyclerScreenFragment<ConversionOption>(), PdfEditingEntryPoint, TabLayout.OnTabSelectedListener {

    companion object {
        /**
         * Returned by getItemViewType for items with a descriptionRes; every other item uses view
         * type 0 and the plain action layout.
         */
        const val VIEW_TYPE_ACTION_WITH_DESCRIPTION = 1
    }

    override val screen: Screen = Screen.CONVERT
    override val screenName = "convert"
    override val showsToolbar = true

    /**
     * These views are nullable, so each use goes through a safe call and does nothing while the
     * view is absent.
     */
    private val tabLayout: TabLayout? by ViewLazy<TabLayout>(this, R.id.tl, true)
    private val progressBar: ProgressBar? by ViewLazy<ProgressBar>(this, R.id.progressBar, true)
    private val progressContainer: View? by ViewLazy<View>(this, R.id.flProgress, true)
    /**
     * The progress text, progress layout and action button are shown, hidden and rebound by
     * setStatus.
     */
    val progressText: TextView? by ViewLazy<TextView>(this, R.id.tvProgress, true)
    val convertLayout: View? by ViewLazy<View>(this, R.id.llConvert, true)
    val actionButton: ImageView? by ViewLazy<ImageView>(this, R.id.bConvertAction, true)

    /**
     * The last status passed to setStatus. cmdFileDownloaded compares its path with the downloaded
     * file before clearing the display.
     */
    private var currentStatus: ConvertStatus? = null

    /**
     * Reset to false by both picker request methods before a picker opens.
     */
    override var selectingFile = false

    /**
     * When true during onResume, the item at pendingPosition is selected again; onResume then
     * resets it to false.
     */
    override var awaitingRestore = false
    /**
     * Set by applyTo when an export cannot go ahead yet, and read by the permission result for
     * 9001 (export) or 5002 (security, together with pendingSecurityAction).
     */
    private var pendingProject: Project? = null
    /**
     * The security action waiting for a file or an upgrade. requestPdfFor and choosing a format
     * clear it; cmdNotifyProUnlocked selects it again.
     */
    private var pendingSecurityAction: SecurityAction? = null
    @set:JvmName("assignRefreshing")
    var refreshing = false

    /** The [refreshing] flag, under the name the PDF entry reads and sets it */
    override var refreshingPlans: Boolean
        get() = refreshing
        set(value) {
            refreshing = value
        }
    /**
     * The export format paired with pendingProject. It is used and cleared together with
     * pendingProject in the 9001 permission result.
     */
    var pendingExportFormat: ExportFormat? = null

    /** The project waiting for the storage permission (9001) before its export or merge goes on. */
    var pendingItem: Project?
        get() = pendingProject
        set(value) { pendingProject = value }

    /** Whether the project waiting for the storage permission starts a merge rather than an export. */
    var pendingMerge = false

    /** The PDFs picked so far for a merge. */
    val fileItems: List<Project> get() = Cache.selectedPdfs

    /** Clears the shown status, or shows [status]; see [setStatus]. */
    fun clearStatus(status: ConvertStatus?) = setStatus(status)

    /** Tells the user that [action] needs at least two PDFs. */
    fun showMinFilesMessage(action: PdfConvertService.Action) =
        toast(formatString(R.string.s_needs_at_least_two_pdfs, action.title))

    /** Opens the user's PDFs with [project] as the first PDF of a merge. */
    fun openMergeScreen(project: Project) = PdfConvertService.Action.MERGE_PDF.openUserPdfs(project)

    /**
     * The PDF tool whose file is being picked. cmdFileSelected starts PdfConvertService with it,
     * and cmdExecuteAction opens the user's PDFs for it.
     */
    private var pendingPdfAction: PdfConvertService.Action? = null
    /**
     * Read from the "argAction" argument in onCreate, run once by the next onResume and then
     * cleared.
     */
    private var argPdfAction: PdfConvertService.Action? = null
    /**
     * The "item" argument that came with argPdfAction. When it is present, the action runs on that
     * file directly instead of opening a picker.
     */
    private var pendingUrl: String? = null

    /**
     * Set just before the scroll listener selects a tab itself, so onTabSelected does not scroll
     * the list back to that section's first item. The next selected or reselected callback resets
     * it.
     */
    private var ignoreTabSelection = false

    /**
     * The format chosen for conversion to PDF. cmdFileSelected checks it before pendingPdfAction,
     * and both request methods clear it.
     */
    override var selectedFormat: ConvertToPdfService.Format? = null

    /**
     * The item position saved by selectItem while permissions are requested; onResume selects it
     * again when awaitingRestore is set.
     */
    override var pendingPosition: Int? = null

    override val fragment: ConvertFiles get() = this

    override val headerView: TabLayout? get() = tabLayout

    override val layoutId: Int get() = R.layout.fragment_convert_files

    /**
     * Uses two columns on a narrow portrait screen and three columns when the screen is wide or in
     * landscape.
     */
    override val spanCount: Int get() = if (!isWide() && !landscape) 2 else 3

    /**
     * With no interval and no refresh support, the list is neither refreshed on a timer nor by
     * pull-to-refresh.
     */
    override val refreshIntervalMs: Long? get() = null

    override val supportsRefresh: Boolean get() = false

    /**
     * The order matters: hasHeader, getHeaderTitle, the scroll listener and onTabSelected all
     * assume items of one section are adjacent. The three organize actions come first, then six
     * formats, then the three PDF-to actions, then the security actions. The organize actions and
     * the PDF-to actions share a class but sit in two separate runs, so each run gets its own
     * header.
     */
    override fun getDefaultItems(): List<ConversionOption> = listOf<ConversionOption>(
        PdfConvertService.Action.MERGE_PDF, PdfConvertService.Action.SPLIT_PDF, PdfConvertService.Action.SHRINK_PDF,
        ConvertToPdfService.Format.DOC, ConvertToPdfService.Format.DOCX, ConvertToPdfService.Format.JPG,
        ConvertToPdfService.Format.AI, ConvertToPdfService.Format.PPT, ConvertToPdfService.Format.PPTX,
        PdfConvertService.Action.PDF_TO_JPG, PdfConvertService.Action.PDF_TO_PNG, PdfConvertService.Action.PDF_TO_DOC
    ) + SecurityAction.available()

    /**
     * No item header shows an icon.
     */
    override fun getHeaderIconRes(position: Int, item: ConversionOption): Int = 0

    /** The name a row shows: the action's title, or "DOC to PDF conversion" for a format to convert from */
    override fun getItemText(item: ConversionOption): CharSequence = when (item) {
        is PdfConvertService.Action -> item.title
        is ConvertToPdfService.Format -> formatString(R.string.s1_to_s2_conversion, item.name, "PDF")
        is SecurityAction -> stringRes(item.titleRes)
        else -> item.toString()
    }

    /**
     * Items with a description get the inner ViewHolder, which also shows the lock indicators; all
     * other items use the base holder.
     */
    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<ConversionOption> =
        if (viewType == VIEW_TYPE_ACTION_WITH_DESCRIPTION) ViewHolder(v) else super.createViewHolder(v, viewType)

    override fun getItemLayoutId(viewType: Int) =
        if (viewType == VIEW_TYPE_ACTION_WITH_DESCRIPTION) R.layout.item_conversion_action_with_description
        else R.layout.item_conversion_action

    /**
     * Every header is 60 dp tall, whatever its position.
     */
    override fun getHeaderHeight(position: Int) = dp(60)

    /**
     * A header starts at position 0 and wherever an item's runtime class differs from the one
     * before it. With the default list, DOC at position 3 follows SHRINK_PDF and gets a header.
     * PDF_TO_JPG at 9 follows PPTX and gets one. PDF_TO_PNG at 10 follows PDF_TO_JPG and does not.
     */
    override fun hasHeader(position: Int): Boolean {
        if (position != 0) {
            val previous = items[position - 1]
            if (items[position].javaClass == previous.javaClass)
                return false
        }

        return true
    }

    /**
     * The three organize actions map to organize_pdf, formats to convert_to_pdf and security
     * actions to pdf_security. Any other item, which in the default list means PDF_TO_JPG,
     * PDF_TO_PNG or PDF_TO_DOC, maps to convert_from_pdf.
     */
    override fun getHeaderTitle(position: Int): String {
        val item = items[position]

        return stringRes(
            if (item != PdfConvertService.Action.MERGE_PDF && item != PdfConvertService.Action.SPLIT_PDF
                && item != PdfConvertService.Action.SHRINK_PDF
            ) {
                when (item) {
                    is ConvertToPdfService.Format -> R.string.convert_to_pdf
                    is SecurityAction -> R.string.pdf_security
                    else -> R.string.convert_from_pdf
                }
            } else R.string.organize_pdf
        )
    }

    /**
     * An item's view type depends only on whether it has a description resource.
     */
    override fun getItemViewType(position: Int) =
        if (items[position].descriptionRes != null) VIEW_TYPE_ACTION_WITH_DESCRIPTION else 0

    /**
     * A click on any row runs the same checks as a selection restored after permissions.
     */
    override fun onItemClick(v: View, position: Int) {
        selectItem(position)
    }

    /**
     * Adds a scroll listener that keeps the tab header matching the section at the top of the
     * list.
     */
    override fun initRecycler() {
        super.initRecycler()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Keeps the selected tab in line with the section shown at the top of the list
            fun syncSelectedTab() {
                val layout = tabLayout ?: return
                // Defaults to the last tab. That tab stays selected while the last item is on
                // screen, so a short final section can still select its tab even though it never
                // reaches the top.
                var tabIndex = layout.tabCount - 1

                // Only when the list is not at its end does the first visible item choose the tab.
                if (dataPosition(lastVisiblePosition()) < items.lastIndex) {
                    val item = items.getOrNull(dataPosition(firstVisiblePosition()))

                    // The indices follow the tab order: organize 0, to-PDF formats 1, PDF-to
                    // actions 2, security 3. An index past the end of the items yields null and
                    // maps to -1.
                    tabIndex = if (item != PdfConvertService.Action.MERGE_PDF && item != PdfConvertService.Action.SPLIT_PDF
                        && item != PdfConvertService.Action.SHRINK_PDF
                    ) {
                        when (item) {
                            is ConvertToPdfService.Format -> 1
                            is PdfConvertService.Action -> 2
                            is SecurityAction -> 3
                            else -> -1
                        }
                    } else 0
                }

                // ignoreTabSelection is set before selectTab, because selecting the tab fires
                // onTabSelected, which would otherwise scroll the list to the section's start
                // while the user is scrolling.
                if (tabIndex != layout.selectedTabPosition) {
                    ignoreTabSelection = true
                    layout.selectTab(layout.getTabAt(tabIndex))
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Syncs when scrolling stops (SCROLL_STATE_IDLE, 0) or starts settling after a
                // fling (SCROLL_STATE_SETTLING, 2).
                if (newState == 0 || newState == 2)
                    syncSelectedTab()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // While the user drags (SCROLL_STATE_DRAGGING, 1), the tab is synced on every
                // scroll step.
                if (recyclerView.scrollState == 1)
                    syncSelectedTab()
            }
        })
    }

    override fun onViewsCreated(savedInstanceState: Bundle?) {
        super.onViewsCreated(savedInstanceState)

        // Sets 10 dp horizontal and 4 dp vertical padding. Inside a DrawerActivity the bottom
        // padding also adds the bottom navigation height, so the last row can scroll above that
        // bar.
        recyclerView.setPadding(
            dp(10),
            dpFloat(4f).toInt(),
            dpFloat(10f).toInt(),
            dpFloat(4f).toInt() + if (activity is DrawerActivity) dimenPx(R.dimen.bottom_navigation_height) else 0
        )
        recyclerView.centerContentIfEnoughSpace()
        // Headers are drawn by an item decoration with 18-size text and 16 dp spacing.
        recyclerView.addItemDecoration(HeaderItemDecoration(this, textSize = 18f, spacing = dpFloat(16f)))

        // This fragment listens for tab taps. Tabs 1 and 2 get "… to PDF" and "PDF to …" labels
        // built from the same string as the item titles.
        tabLayout?.run {
            addOnTabSelectedListener(this@ConvertFiles)
            getTabAt(1)?.text = formatString(R.string.s1_to_s2_conversion, "\u2026", "PDF")
            getTabAt(2)?.text = formatString(R.string.s1_to_s2_conversion, "PDF", "\u2026")

            // The security tab is removed when no security action is available, which matches
            // getDefaultItems, where the security items would also be absent.
            if (SecurityAction.available().isEmpty())
                removeTabAt(3)
        }
    }

    override fun onDestroyView() {
        // The listener is removed before the base class tears down the view, so no tab callback
        // reaches this fragment after its view is gone.
        tabLayout?.removeOnTabSelectedListener(this)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<SectionedRecyclerScreenFragment>.onSaveInstanceState(outState)
        // The entry point's own state is written after the base state.
        saveState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<SectionedRecyclerScreenFragment>.onCreate(savedInstanceState)
        restoreState(savedInstanceState)

        // An "argAction" argument holds a PdfConvertService.Action name. valueOf throws for an
        // unknown name, and the !! throws for a null value.
        val b = args()

        if (b.containsKey("argAction")) {
            argPdfAction = PdfConvertService.Action.valueOf(b.getString("argAction")!!)
            pendingUrl = itemArg()
            // Both keys are removed from the arguments, which are kept when the fragment is
            // recreated, so the action runs once rather than again on each recreation.
            b.remove("argAction")
            b.remove("item")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For request 99 with an OK result, the picked image is turned into a PNG or JPG
        // conversion. A null pick tells the user to use another app as the source.
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK)
                ImageProvider.handleActivityResult(data, activity ?: return, R.string.loading) { picked ->
                    if (picked != null) {
                        val format = if (picked.isPng) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG

                        // Only formats that are not free count towards conversion-to-PDF usage.
                        if (!format.isFree)
                            incrementConvertToPdfUsage()

                        k4_2.d()

                        val uri = picked.uri

                        // ConvertToPdfService gets the format ordinal as "index" and the picked
                        // image's URI as the intent data.
                        activity?.let { activity ->
                            activity.startServiceCompat(
                                createIntent(activity, ConvertToPdfService::class.java, "index" to format.ordinal)
                                    .setData(uri)
                            )
                        }
                    } else {
                        toast(R.string.please_use_another_app_as_the_source)
                    }
                }
        }
    }

    /**
     * Reads the saved status before the base resume runs. Missing JSON and "{}" both mean no
     * status, and any parse error ends in null after being logged.
     */
    override fun onResume() {
        val prefs = userPrefs
        val savedStatus: ConvertStatus? = try {
            val json = prefs.getString("prefsKeyConvertStatus", null)

            if (json != null && json != "{}") {
                val type = object : TypeToken<ConvertStatus>() {}.type
                // Parse failures are captured in a Result so their kind can be checked. A
                // CancellationException is rethrown rather than captured.
                val parsed: Result<ConvertStatus?> = try {
                    Result.success(gson.fromJson<ConvertStatus?>(json, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val error = parsed.exceptionOrNull()

                if (error == null) {
                    parsed.getOrNull()
                } else if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                    logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", error))

                    val retried: Result<ConvertStatus?> = try {
                        val deduplicated = gson.fromJson(json, object : TypeToken<JsonObject>() {})
                        Result.success(
                            if (deduplicated != null) gson.fromJson<ConvertStatus?>(deduplicated.toJson(), type)
                            else null
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }
                    val retryError = retried.exceptionOrNull()

                    if (retryError != null) {
                        logError(Exception("$type cannot be deserialized from $json", retryError))
                        null
                    } else retried.getOrNull()
                } else {
                    logError(Exception("$type cannot be deserialized from $json", error))
                    null
                }
            } else null
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logAt(6, t)
            null
        }

        // This may also clear a finished status; see the auto-clear step in setStatus.
        setStatus(savedStatus)

        super<SectionedRecyclerScreenFragment>.onResume()

        // This resumes a selection that stopped for a permission request. The position is cleared
        // once it has been used.
        if (awaitingRestore) {
            pendingPosition?.let { position ->
                selectItem(position)
                pendingPosition = null
            }
        }

        awaitingRestore = false

        val url = pendingUrl

        // execute returns Unit when argPdfAction is set, so the picker opens only when no URL came
        // with the action. With no URL, requestPdfFor opens the picker. With a URL, the action
        // runs on that file. With no action, nothing happens.
        if (url == null || argPdfAction?.execute(url) == null)
            argPdfAction?.let { requestPdfFor(it) }

        argPdfAction = null
        pendingUrl = null

        activity?.setTitle(R.string.convert_files)
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPdfConvertProgress", "cmdExportProgress", "cmdExportSuccess", "cmdFileDownloadProgress",
            "cmdPdfMergeFail", "cmdPdfConvertSuccess", "cmdFileDownloadFail", "cmdPdfMergeProgress",
            "cmdExportFail", "cmdPdfMergeSuccess", "cmdPdfConvertFail" -> {
                // Each progress, success and failure command carries a status, or null. isFailure
                // covers only three of the fail commands; cmdPdfConvertFail is not among them, so
                // it always reaches setStatus.
                val status = event.obj as ConvertStatus?
                val isFailure = event.command == "cmdFileDownloadFail" || event.command == "cmdPdfMergeFail" ||
                    event.command == "cmdExportFail"

                // A fail with no status is a cancelled request. The toast is skipped only when the
                // event's flag is false.
                if (status == null && event.command.endsWith("Fail")) {
                    if (event.flag != false)
                        toast(R.string.request_cancelled)
                } else if (isFailure && status?.action == FileAction.CONTACT) {
                    val snackbar = snackbarRef?.get()

                    if (snackbar != null) snackbar.dismiss()
                    else toolbarActivity?.lastSnackbar?.get()?.dismiss()
                } else if (isFailure && status?.action != FileAction.UPLOAD_AGAIN) {
                    handleEvent(event)
                    return
                }

                setStatus(status, event.command, true)
            }
            "cmdFileDownloaded" -> {
                // The display is cleared only when the downloaded file is the one being shown. The
                // event's text is used when it has no status path. Two null paths also compare
                // equal and clear the display.
                val currentPath = currentStatus?.path
                val eventPath = (event.obj as? ConvertStatus)?.path ?: event.text

                if (currentPath == eventPath)
                    setStatus(null, event.command, true)

                handleEvent(event)
            }
            "cmdNotifyProUnlocked" -> {
                // If an upgrade was opened for a security action, that action is selected again
                // now that it may be unlocked. indexOf gives -1 for an item that is not listed,
                // and selectItem ignores -1.
                pendingSecurityAction?.let { action ->
                    selectItem(items.indexOf(action))
                }
                refresh()
            }
            "cmdExecuteAction" -> {
                // Runs only for events addressed to this fragment (its hashCode is the picker's
                // request id) and only for a choice of the user's own PDFs. A merge starts from an
                // empty selection.
                if (event.number == hashCode() && event.obj == FileSource.MY_PDFS) {
                    if (pendingPdfAction == PdfConvertService.Action.MERGE_PDF)
                        Cache.selectedPdfs.clear()

                    val option: ConversionOption? = pendingPdfAction ?: pendingSecurityAction
                    option?.openUserPdfs(null)
                }
            }
            "cmdEmailValidated" -> {
                // The event's number is a view id to click again once the email is validated; 0
                // means there is none.
                if (event.number != 0)
                    view?.findViewById<View>(event.number)?.callOnClick()
            }
            "cmdFileSelected" -> {
                // Tries the routes in a fixed order: the selected format, then the pending PDF
                // tool, then the pending security action. Each later route runs only if the
                // earlier one did not start a service. A missing activity, or a null result from
                // the start call, also counts as not started.
                if (event.number == hashCode()) {
                    val uri = event.obj as Uri
                    val format = selectedFormat

                    if (format != null) {
                        if (!format.isFree)
                            incrementConvertToPdfUsage()

                        k4_2.d()

                        val formatStarted = activity?.let { activity ->
                            activity.startServiceCompat(
                                createIntent(activity, ConvertToPdfService::class.java, "index" to format.ordinal)
                                    .setData(uri)
                            )
                        }

                        if (formatStarted != null)
                            return
                    }

                    var started: Any? = null
                    val action = pendingPdfAction

                    if (action != null) {
                        // Only tools that are not free count towards PDF tool usage. Merge is
                        // counted earlier, when its picker opens.
                        if (!action.availableForFree)
                            incrementPdfToolUsage()

                        k4_2.d()

                        activity?.let { activity ->
                            started = activity.startServiceCompat(
                                createIntent(activity, PdfConvertService::class.java, "index" to action.ordinal)
                                    .setData(uri)
                            )
                        }
                    }

                    if (started == null) {
                        val securityAction = pendingSecurityAction

                        // The security route imports the PDF first, asking for protection unless
                        // the action removes it. It then applies the action to the imported
                        // project.
                        if (securityAction != null) {
                            toolbarActivity?.let { host ->
                                host.importPdf(
                                    uri, screenName, securityAction.name.toKeyFormat(),
                                    protect = !securityAction.removesProtection
                                ) { project ->
                                    applySecurity(securityAction, project)
                                }
                            }
                        }
                    }
                }
            }
            "cmdFilesSelected" -> {
                if (event.number == hashCode()) {
                    lifecycleScope.launchSafely {
                        // Non-Uri entries are dropped; a missing list, a detached fragment or a
                        // file that can't be uploaded (the merge joins PDFs at their URLs) starts
                        // no merge.
                        val uris = (event.obj as? List<*>)?.filterIsInstance<Uri>() ?: return@launchSafely
                        val activity = activity ?: return@launchSafely
                        val projects = uris.map { activity.uploadPickedPdf(it) ?: return@launchSafely }

                        // The merge service receives the uploaded projects in the order the files
                        // were picked.
                        activity.startServiceCompat(PdfMergeService.createIntent(activity, projects))
                    }
                }
            }
            else -> handleEvent(event)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super<SectionedRecyclerScreenFragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For 9001 the pending project is exported only if every permission was granted; otherwise
        // the user is told the downloads folder is needed. Both pending values are cleared in
        // either case.
        if (requestCode == 9001) {
            val project = pendingProject ?: return

            if (grantResults.anyDenied()) {
                toastMessage(
                    formatString(
                        R.string.s_need_access_to_your_downloads_folder_to_save_your_file,
                        stringRes(R.string.app_name_full)
                    )
                )
            } else {
                pendingExportFormat?.let {
                    exportProject(project, it, screenName)
                }
            }

            pendingProject = null
            pendingExportFormat = null
        } else {
            // For 5002 the security action is applied straight away when both its action and its
            // project are pending. Every other request, or 5002 without both, goes to the shared
            // handler.
            if (requestCode == 5002) {
                val action = pendingSecurityAction
                val project = pendingProject

                if (action != null && project != null) {
                    applySecurity(action, project)
                    return
                }
            }

            handlePermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Shows status as the current state; null hides the progress views. event defaults to the
     * status's own event. executeDefault lets some actions run their button's click at once, as
     * when a status arrives from a service event.
     */
    fun setStatus(status: ConvertStatus?, event: String? = status?.event, executeDefault: Boolean = false) {
        // Binds the action button so that a click first clears the status notifications
        fun onActionClick(view: View? = actionButton, action: Activity.() -> Unit): Unit? =
            view?.setOnClickListener {
                status?.cancelNotifications()
                activity?.let { action(it) }
            }

        // Stored before anything else, because the toolbar refresh that follows may read it.
        currentStatus = status

        toolbarActivity?.refreshToolbar()

        val visibility = if (status != null) View.VISIBLE else View.GONE

        // The progress strip is 4 dp tall while a status is shown and collapses to 1 pixel
        // otherwise.
        progressContainer?.layoutParams?.height = if (status != null) dp(4) else 1
        progressContainer?.visibility = visibility
        progressContainer?.requestLayout()
        progressBar?.visibility = visibility
        progressBar?.progress = status?.progress ?: 0
        progressBar?.isIndeterminate = status != null && status.indeterminate
        progressText?.text = status?.text
        progressText?.visibility = visibility
        convertLayout?.visibility = visibility
        // Without an action the button becomes INVISIBLE rather than GONE, so the layout keeps its
        // space.
        actionButton?.visibility = if (status?.action != null) View.VISIBLE else View.INVISIBLE

        // A finished conversion or download with no follow-up action and determinate progress is
        // cleared: its notifications are cancelled, the saved status is removed and the display is
        // reset. For a non-null status, execution then continues with that status and stops below
        // because it has no action.
        if (status?.action == null && (event == "cmdPdfConvertSuccess" || event == "cmdFileDownloaded") &&
            (status == null || !status.indeterminate)
        ) {
            status?.cancelNotifications()

            userPrefs.removePref("prefsKeyConvertStatus")
            setStatus(null)
        }

        // With no status, any visible snackbar is dismissed, this fragment's own first and
        // otherwise the host's last one.
        if (status == null) {
            val snackbar = snackbarRef?.get()

            if (snackbar != null) {
                snackbar.dismiss()
                return
            }

            toolbarActivity?.lastSnackbar?.get()?.dismiss()
            return
        }

        if (status.requiresRefresh)
            refreshState()

        // A status without a file action only shows progress; no button is bound.
        val fileAction = status.action ?: return

        convert.button.execute.set(actionButton, fileAction.name)

        val button = actionButton

        if (button != null) {
            val icon = when (fileAction) {
                // A cancel request is sent to each conversion service only while it is running or
                // owns a notification, so an idle service is not started just to cancel.
                FileAction.CANCEL -> {
                    onActionClick {
                        val convertService = PdfConvertService::class.java.name

                        if (NotificationService.runningServices.contains(convertService) ||
                            NotificationService.notificationServices.values.any { it == convertService }
                        ) {
                            startServiceCompat(
                                createIntent(
                                    this, PdfConvertService::class.java,
                                    "NotificationService:Internal:CANCEL_ALL" to true
                                )
                            )
                        }

                        val toPdfService = ConvertToPdfService::class.java.name

                        if (NotificationService.runningServices.contains(toPdfService) ||
                            NotificationService.notificationServices.values.any { it == toPdfService }
                        ) {
                            startServiceCompat(
                                createIntent(
                                    this, ConvertToPdfService::class.java,
                                    "NotificationService:Internal:CANCEL_ALL" to true
                                )
                            )
                        }
                    }

                    R.drawable.ic_close_24dp
                }
                FileAction.RETRY -> {
                    // Chosen when the button is bound, not when it is clicked. With no saved PDF
                    // conversion for this path, the retry is a conversion to PDF and type names a
                    // Format. Otherwise type names a PdfConvertService.Action. The retry passes
                    // the path as "item" with no URI data, and a status without a type does
                    // nothing.
                    val convertsToPdf = !userPrefs.contains("prefsKeyPdfConversionForPath_" + status.path)

                    onActionClick {
                        val type = status.type ?: return@onActionClick

                        if (convertsToPdf) {
                            val intent = createIntent(
                                this, ConvertToPdfService::class.java,
                                "index" to ConvertToPdfService.Format.valueOf(type).ordinal,
                                "item" to status.path
                            ).setData(null)
                            startServiceCompat(intent)
                        } else {
                            val intent = createIntent(
                                this, PdfConvertService::class.java,
                                "index" to PdfConvertService.Action.valueOf(type).ordinal,
                                "item" to status.path
                            ).setData(null)
                            startServiceCompat(intent)
                        }
                    }
                    actionButton?.tooltip(R.string.retry)

                    R.drawable.ic_refresh_24dp
                }
                FileAction.UPGRADE, FileAction.UPGRADE_PROCESSING -> {
                    onActionClick {
                        openUpgrade(
                            if (fileAction == FileAction.UPGRADE_PROCESSING) "Convert faster" else "Convert bigger files"
                        )
                    }

                    // Only plain UPGRADE opens the upgrade screen by itself, and only while the
                    // host activity is running. UPGRADE_PROCESSING waits for a tap.
                    if (executeDefault && status.action == FileAction.UPGRADE) {
                        val host = toolbarActivity

                        if (host != null && host.running)
                            actionButton?.callOnClick()
                    }

                    actionButton?.tooltip(
                        if (fileAction == FileAction.UPGRADE_PROCESSING) R.string.upgrade_for_faster_processing
                        else R.string.upgrade
                    )

                    R.drawable.ic_trending_up_24dp
                }
                FileAction.ENTER_PASSWORD, FileAction.REENTER_PASSWORD -> {
                    onActionClick {
                        startActivity(
                            createIntent(
                                this, PdfPasswordActivity::class.java,
                                "item" to status.path, "index" to fileAction.ordinal
                            )
                        )
                    }

                    // A password request opens the password screen at once when executeDefault is
                    // set and the host is running.
                    if (executeDefault) {
                        val host = toolbarActivity

                        if (host != null && host.running)
                            actionButton?.callOnClick()
                    }

                    actionButton?.tooltip(R.string.enter_password)

                    R.drawable.ic_lock_24dp
                }
                FileAction.UPLOAD_OTHER, FileAction.UPLOAD_AGAIN -> {
                    // The click discards the current PDF: its conversion record, its cache entry
                    // and the saved status. It then clears the display.
                    onActionClick {
                        val project = Project.fromPath(status.path)
                        clearPdfConversion(status.path)
                        removeFromCache(project)
                        userPrefs.removePref("prefsKeyConvertStatus")
                        setStatus(null, executeDefault = true)
                    }
                    actionButton?.tooltip(R.string.upload_other_pdf)

                    R.drawable.ic_close_24dp
                }
                FileAction.CONTACT -> {
                    onActionClick {
                        contactSupport { json ->
                            json.put(
                                "reason",
                                if (status.text.orEmpty().contains("Adobe LiveCycle Forms Designer")) "unsupported_xfa_pdf"
                                else "android_error"
                            )
                        }
                    }
                    actionButton?.tooltipText(formatString(R.string.contact_s, AppConstants.supportName()))

                    R.drawable.ic_feedback_24dp
                }
                // The tool actions here only set their icon and tooltip; their click is bound
                // below through the matching PdfConvertService.Action.
                FileAction.SPLIT_PDF -> {
                    actionButton?.tooltip(R.string.split_pdf)

                    R.drawable.ic_call_split_24dp
                }
                FileAction.MERGE_PDF -> {
                    actionButton?.tooltip(R.string.merge_pdfs)

                    R.drawable.ic_call_merge_24dp
                }
                FileAction.SHRINK_PDF -> {
                    actionButton?.tooltip(R.string.compress_pdf)

                    R.drawable.ic_shrink_file_24dp
                }
                FileAction.PDF_TO_JPG -> {
                    actionButton?.tooltipText(formatString(R.string.convert_s1_to_s2, "PDF", "JPG"))

                    R.drawable.ic_photo_library_24dp
                }
                FileAction.PDF_TO_PNG -> {
                    actionButton?.tooltipText(formatString(R.string.convert_s1_to_s2, "PDF", "PNG"))

                    R.drawable.ic_photo_library_24dp
                }
                FileAction.PDF_TO_DOC -> {
                    actionButton?.tooltipText(formatString(R.string.convert_s1_to_s2, "PDF", "DOC"))

                    R.drawable.ic_insert_drive_file_24dp
                }
                else -> 0
            }

            button.setImageResource(icon)
        }

        // File actions that map to a PDF tool run that tool on the status's file: the raw PDF is
        // loaded in the background, and only if it loads are the notifications cancelled and the
        // tool applied.
        val pdfAction = PdfConvertService.Action.fromFileAction(fileAction)

        if (pdfAction != null) {
            onActionClick {
                this@ConvertFiles.lifecycleScope.launchSafely {
                    val project = getRawPdf(status.path)

                    if (project != null) {
                        status.cancelNotifications()
                        pdfAction.applyTo(project)
                    }
                }
            }

            // After a successful, determinate conversion that arrived from an event, the tool runs
            // without a tap once the host activity is running.
            if (executeDefault && event == "cmdPdfConvertSuccess" && !status.indeterminate) {
                toolbarActivity?.let { host ->
                    host.doWhenRunning(host) {
                        this.lifecycleScope.launchSafely {
                            val project = getRawPdf(status.path)

                            if (project != null) {
                                status.cancelNotifications()
                                pdfAction.applyTo(project)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Cancels this status' notification for every service that may own it. */
    fun ConvertStatus.cancelNotifications() {
        // A notification id of 0 means the status has no notification.
        if (notificationId == 0)
            return

        // The same id is checked against each of the four services in turn. If the service is not
        // running and does not own the id, the notification is cancelled directly off the main
        // thread. Otherwise the service is asked to cancel it.
        activity?.let { activity ->
            val exportId = notificationId
            val exportService = PdfExportService::class.java.name

            if (!NotificationService.runningServices.contains(exportService) &&
                NotificationService.notificationServices[exportId] != exportService
            ) {
                activity.runAsync(true) { NotificationManagerCompat.from(activity).cancel(exportId) }
            } else {
                activity.startServiceCompat(
                    createIntent(
                        activity, PdfExportService::class.java,
                        "NotificationService:Internal:CANCEL_NOTIFICATION" to exportId
                    )
                )
            }

            val convertId = notificationId
            val convertService = PdfConvertService::class.java.name

            if (!NotificationService.runningServices.contains(convertService) &&
                NotificationService.notificationServices[convertId] != convertService
            ) {
                activity.runAsync(true) { NotificationManagerCompat.from(activity).cancel(convertId) }
            } else {
                activity.startServiceCompat(
                    createIntent(
                        activity, PdfConvertService::class.java,
                        "NotificationService:Internal:CANCEL_NOTIFICATION" to convertId
                    )
                )
            }

            val mergeId = notificationId
            val mergeService = PdfMergeService::class.java.name

            if (!NotificationService.runningServices.contains(mergeService) &&
                NotificationService.notificationServices[mergeId] != mergeService
            ) {
                activity.runAsync(true) { NotificationManagerCompat.from(activity).cancel(mergeId) }
            } else {
                activity.startServiceCompat(
                    createIntent(
                        activity, PdfMergeService::class.java,
                        "NotificationService:Internal:CANCEL_NOTIFICATION" to mergeId
                    )
                )
            }

            val toPdfId = notificationId
            val toPdfService = ConvertToPdfService::class.java.name

            if (!NotificationService.runningServices.contains(toPdfService) &&
                NotificationService.notificationServices[toPdfId] != toPdfService
            ) {
                activity.runAsync(true) { NotificationManagerCompat.from(activity).cancel(toPdfId) }
            } else {
                activity.startServiceCompat(
                    createIntent(
                        activity, ConvertToPdfService::class.java,
                        "NotificationService:Internal:CANCEL_NOTIFICATION" to toPdfId
                    )
                )
            }
        }
    }

    /**
     * Loads the project's PDF and then clears the status and its saved copy, but only if the
     * fragment is still alive. Returns null when there is no activity.
     */
    fun PdfConvertService.Action.applyTo(project: Project): Unit? = activity?.let { activity ->
        val action = this

        project.loadPdf(activity) { loaded ->
            if (isAlive()) {
                userPrefs.removePref("prefsKeyConvertStatus")
                setStatus(null, executeDefault = true)

                if (loaded == null)
                    return@loadPdf

                val format = action.exportFormat

                if (format != null) {
                    // A split needs at least two pages; a one-page PDF only shows a toast.
                    if (action == PdfConvertService.Action.SPLIT_PDF && loaded.pages.size < 2) {
                        toast(R.string.pdf_has_only_one_page_and_cannot_be_split)
                    } else if (!exportProject(loaded, format, screenName)) {
                        pendingProject = loaded
                        pendingExportFormat = format
                    }
                } else {
                    // Only MERGE_PDF is expected to have no export format; any other such action
                    // throws. A merge opens the user's PDFs with the loaded one as its first file.
                    if (action != PdfConvertService.Action.MERGE_PDF)
                        throw IllegalStateException()

                    action.openUserPdfs(loaded)
                }
            }
        }
    }

    /**
     * Runs this action on the PDF at url. The PDF is loaded in the background, and the work waits
     * until the list is laid out. The url's notification is cancelled before the action is
     * applied, using the same service check as cancelNotifications.
     */
    fun PdfConvertService.Action.execute(url: String) {
        lifecycleScope.launchSafely {
            val project = getRawPdf(url)

            if (project != null && this@ConvertFiles.isAlive()) {
                recyclerView.whenLaidOut(this@ConvertFiles) {
                    activity?.let { activity ->
                        val notificationId = NotificationService.notificationId(url)
                        val convertService = PdfConvertService::class.java.name

                        if (!NotificationService.runningServices.contains(convertService) &&
                            NotificationService.notificationServices[notificationId] != convertService
                        ) {
                            activity.runAsync(true) { NotificationManagerCompat.from(activity).cancel(notificationId) }
                        } else {
                            activity.startServiceCompat(
                                createIntent(
                                    activity, PdfConvertService::class.java,
                                    "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
                                )
                            )
                        }
                    }

                    this@execute.applyTo(project)
                }
            }
        }
    }

    /**
     * Opens the user's PDFs screen on the back stack. The serialized project, or null, goes in
     * "argProject", and the option's ordinal goes under a key that depends on its type. The screen
     * is not opened when there is no toolbar activity.
     */
    fun ConversionOption.openUserPdfs(project: Project?) {
        val host = toolbarActivity ?: return
        val fragment = Screen.USER_PDFS.create()

        fragment.withArgs("argProject" to project?.serialize())

        if (this is ConvertToPdfService.Format)
            fragment.args().putInt("argConvertToPdfAction", ordinal)
        else if (this is PdfConvertService.Action)
            fragment.args().putInt("argPdfConvertAction", ordinal)
        else if (this is SecurityAction)
            fragment.args().putInt("argPdfSecurityAction", ordinal)

        host.showScreen(fragment, R.id.container, addToBackStack = true)
    }

    /**
     * Builds the project from its path on the IO dispatcher and suspends until that is done.
     */
    suspend fun getRawPdf(url: String): Project? = inBackground(ioContext()) {
        Project.fromPath(url)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Clears any flag left from a sync, so it cannot swallow a later tap.
        ignoreTabSelection = false
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (ignoreTabSelection) {
            ignoreTabSelection = false
            return
        }

        // Each tab maps to the first item of its section. Tab 2 looks for the first action whose
        // name starts with "PDF", which in the default list skips the three organize actions and
        // finds PDF_TO_JPG at 9. An index of -1 means no item was found, and the list does not
        // scroll.
        val itemIndex = when (tab?.position ?: -1) {
            0 -> 0
            1 -> items.indexOfFirst { it is ConvertToPdfService.Format }
            2 -> items.indexOfFirst { (it as? PdfConvertService.Action)?.name?.startsWith("PDF") == true }
            3 -> items.indexOfFirst { it is SecurityAction }
            else -> -1
        }

        if (itemIndex > -1)
            scrollTo(adapterPosition(itemIndex), 0)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

    fun selectItem(position: Int) {
        when (val item = items.getOrNull(position)) {
            is PdfConvertService.Action -> {
                // && binds tighter than ||, so unlimited users always pass. Others pass only for a
                // free action together with a subscription or a PDF plan. For example, a
                // subscriber without unlimited access who taps a tool that is not free is asked to
                // upgrade.
                if (item.availableForFree && (isSubscribed || hasPdfPlan) || isUnlimited) {
                    // When the storage permissions are already granted, the picker opens now.
                    // Otherwise the position is kept for onResume to select again.
                    if (checkOrRequestPermissions(
                            5002, "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    ) {
                        requestPdfFor(item)
                    } else {
                        // Resumed from onResume once the permissions are granted
                        pendingPosition = position
                    }
                } else
                    promptUpgrade()
            }
            is ConvertToPdfService.Format -> {
                // A format clears both pending actions, so cmdFileSelected takes the format route.
                pendingSecurityAction = null
                pendingPdfAction = null

                requestConvertToPdf(position, item) {
                    pickFileToConvert(item, withThumbnail = true)
                }
            }
            is SecurityAction -> {
                // Without security access, a locked action opens the upgrade screen. Unlimited and
                // PDF-plan users also get the action remembered, so cmdNotifyProUnlocked can
                // select it again.
                if (!item.freeToUse && !hasPdfSecurity) {
                    if (isUnlimited || hasPdfPlan)
                        pendingSecurityAction = item

                    activity.openUpgrade("PDF security " + Identifiable.key(item))
                } else if (!item.freeToUse && !isUnlimited && !hasPdfPlan) {
                    promptUpgrade()
                } else if (checkOrRequestPermissions(
                        5002, "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                ) {
                    requestPdfForSecurity(item)
                } else {
                    // Resumed from onResume once the permissions are granted
                    pendingPosition = position
                }
            }
            // A position outside the list, such as -1 from indexOf, selects nothing.
            null -> { }
            else -> throw IllegalStateException("Unsupported item type " + item.javaClass.name)
        }
    }

    /**
     * Makes the security action the only pending choice, so cmdFileSelected routes the picked file
     * to the security import. The picker shows only PDFs and carries this fragment's hashCode as
     * its request id.
     */
    fun requestPdfForSecurity(action: SecurityAction) {
        selectedFormat = null
        pendingSecurityAction = action
        pendingPdfAction = null
        selectingFile = false

        Analytics.track("Request file for", mapOf("action" to action.toKeyName()))

        toolbarActivity?.checkStorageAccess {
            val host = toolbarActivity

            if (host != null) {
                val picker = DialogScreen.FILE_PICKER.create()
                picker.withArgs("argPdfConvertAction" to action.ordinal)
                picker.setMimeType("application/pdf")
                picker.setPickerTitle(stringRes(action.titleRes))
                picker.setRequestId(hashCode())
                host.showDialogScreen(picker)
            }
        }
    }

    /**
     * Makes this tool the only pending choice and opens a PDF picker once storage access is
     * confirmed. Multi-select is turned on only for merge, whose files arrive as cmdFilesSelected.
     */
    fun requestPdfFor(action: PdfConvertService.Action) {
        selectedFormat = null
        pendingSecurityAction = null
        pendingPdfAction = action
        selectingFile = false

        Analytics.track("Request file for", mapOf("action" to action.toKeyName()))

        toolbarActivity?.checkStorageAccess {
            val host = toolbarActivity

            if (host != null) {
                val picker = DialogScreen.FILE_PICKER.create()
                picker.withArgs(
                    "argPdfConvertAction" to action.ordinal,
                    "argMultiSelect" to (action == PdfConvertService.Action.MERGE_PDF)
                )
                picker.setMimeType("application/pdf")
                picker.setPickerTitle(action.title)
                picker.setRequestId(hashCode())

                // Merge counts towards PDF tool usage when its picker opens; the other tools are
                // counted when their file is selected.
                if (action == PdfConvertService.Action.MERGE_PDF)
                    incrementPdfToolUsage()

                host.showDialogScreen(picker)
            }
        }
    }

    /**
     * The holder for items with a description, which adds the security lock indicators.
     */
    inner class ViewHolder(v: View) : SectionedRecyclerScreenFragment<ConversionOption>.SectionViewHolder(v) {
        private val descriptionView: TextView by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<TextView>(R.id.tvDescription)
        }
        val lockedLabel: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.tvLocked) }
        private val lockedIcon: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivLocked) }

        override fun bind(position: Int, item: ConversionOption) {
            super.bind(position, item)

            val action = item as? SecurityAction

            // For security actions only: a free action shows the locked label when the user lacks
            // security access, and a paid action shows the lock icon in that case. Every other
            // item hides both.
            lockedLabel.isVisible = action != null && action.freeToUse && !hasPdfSecurity
            lockedIcon.isVisible = !(action == null || action.freeToUse || hasPdfSecurity)

            // The description is set only when the item has one.
            item.descriptionRes?.let { actionDescription ->
                descriptionView.setText(actionDescription)
            }
        }
    }
}
