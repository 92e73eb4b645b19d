/*
 * Runs the screen where a user sets up a print order for the selected pages of a project: country,
 * paper size, paper type, coating, sides and number of copies. On creation it takes the project
 * and any existing order from saved state or the intent and turns the ordered page ids into page
 * indices; the view then either shows that order or asks the server for a new one through
 * requestOrder. Each later change, whether from a picker event, the copies field or the
 * single-option autofill, goes through updateOrder, which sends an edited clone and replaces the
 * shared order field with the server's answer before showOrder redraws the form. When the server
 * answers 406 or the project is not printable, onPrintNotSupported checks the page sizes and then
 * offers an auto fix, a contact form, or closes the screen. Continue checks every field and passes
 * the project, order and pages on to the design editor.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import config.AppInfo
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import extensions.withArguments as withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PrintOptions
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.activeCompanyKey
import com.dorderio.app.utilities.userLocale as appLocale
import com.dorderio.app.utilities.autoFixDisabled
import com.dorderio.app.utilities.convertFromInchesToPx
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchProject as fetchProjectWithId
import com.dorderio.app.utilities.getCurrencyFormat
import com.dorderio.app.utilities.preSignInCountryCode
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.canBeFocused
import com.dorderio.core.util.alertWithInit as createAlertBuilderWithMessage
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.initImeAction
import com.dorderio.core.util.onImeAction as onImeDone
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.core.util.textString
import kotlin.text.toIntOrNull as toIntegerOrNull
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.nameLowerCase as toKey
import com.dorderio.core.util.deserialize as toObject
import com.dorderio.core.util.serialized as toTypedJson
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import config.ConfigLoader as ApiHeaders
import com.dorderio.app.model.Country
import com.dorderio.app.model.PrintOrder
import extensions.args as ensureArguments
import fragments.setMessage
import logging.Logger2
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import helpers.findActivity
import resources.getString as formatRes
import helpers.hideKeyboard
import resources.quantityString as pluralRes
import resources.getString as stringRes
import kotlin.math.abs

class OrderPrintActivity : ToolbarActivity() {

    /**
     * Assigned in onCreate before super.onCreate, so the view setup and every network callback can
     * read it. requestOrder swaps in a freshly fetched copy when the project must reload.
     */
    lateinit var project: Project

    /**
     * Indices into project.pages, not page ids, for the pages being printed. They build the order
     * request body, the analytics counts and the editor's 1-based current page (pages.last() + 1).
     */
    lateinit var pages: IntArray

    /**
     * Set from the first order response, and replaced in updateOrder only when the server's answer
     * carries a different country code than the order that was sent.
     */
    var printOptions: PrintOptions? = null
    /**
     * The order as last returned or kept by the server callbacks. It is null until requestOrder or
     * updateOrder assigns it, and onSaveInstanceState stores it so a recreated screen can restore
     * it.
     */
    var order: PrintOrder? = null

    /**
     * Fills the debug JSON handed to the feedback and contact forms. Each selected page is listed
     * as its 1-based position, an optional bracketed label, then width x height and unit. For
     * example, index 2 labelled A4 at 210x297 mm gives "3 - (A4) 210x297mm". Pages outside the
     * selection are dropped by mapIndexedNotNull, and an empty label leaves out the brackets.
     */
    val printDebugInfo: (JSONObject) -> Unit = { joData ->
        joData.put("reason", "request_new_print_size")
            .put("project_id", project.encodedId)
            .put("page_ids", JSONArray().apply { project.pages.forEach { put(it.id) } })
        joData.put("project_format", project.findFormatName())
            .put("print_pages", project.pages.mapIndexedNotNull { i, page ->
                if (i in pages)
                    "${i + 1} - ${if (page.label.isNotEmpty()) "(${page.label}) " else ""}${page.width}x${page.height}${page.unit}"
                else
                    null
            }.joinToString())
    }

    // Options of the initial order, falling back to the ones of the current order
    val allPrintOptions: PrintOptions?
        get() = printOptions ?: order?.options

    /**
     * Reports the toolbar as disabled whenever the progress indicator is visible, that is, while
     * one of the requests below is running.
     */
    override fun isToolbarEnabled(): Boolean = progressVisibility != View.VISIBLE
    override val layoutResId get() = R.layout.activity_order_print

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the extra is missing, an empty Project is used, and its page list then decides the
        // default page range below.
        project = getIntent().extras?.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()
        var wrongPageOrdering = false
        // Saved state is checked before the intent, so a recreated screen shows the order as last
        // updated rather than the one it was launched with.
        order = savedInstanceState?.getDeserialized("argPrintOrder", object : TypeToken<PrintOrder>() {})
            ?: getIntent().extras?.getDeserialized("argPrintOrder", object : TypeToken<PrintOrder>() {})
        // Page indices come first from the order's batch page ids, then from the argPrintPages
        // extra, and otherwise cover every page of the project. For example, project page ids [10,
        // 20, 30] and batch ids [30, 10] give [2, 0]. An id such as 40 that is not in the project
        // is logged, left out and sets wrongPageOrdering.
        pages =
            order?.batch?.pageIds?.mapNotNull { id ->
                val intId = id.toLong()
                val i = project.pages.indexOfFirst { it.id == intId }
                if (i > -1) i
                else {
                    Logger2.error(Exception("Print page inconsistency: Ordering ${order!!.batch!!.pageIds!!.joinToString()}, but missing $intId from project"))
                    wrongPageOrdering = true
                    null
                }
            }?.toIntArray() ?: getIntent().getIntArrayExtra("argPrintPages") ?: IntArray(project.pages.size) { it }

        // Called only after project, order and pages have been assigned, so anything the base
        // class starts during creation sees them set.
        super.onCreate(savedInstanceState)

        setTitle("")

        // The screen closes once the error is dismissed, because the ordered batch no longer
        // matches the project's pages.
        if (wrongPageOrdering)
            showErrorMessage(message = stringRes(R.string.terrible_failure), onDismiss = { finish() })

        // Logged only on a first start, not when the activity is recreated from saved state.
        if (savedInstanceState == null)
            Analytics.log("Order print opened")
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Paper size gets no hint here; the other three fields take theirs from their option type.
        findViewById<TextInputEditText>(R.id.etPaperType).setHint(PrintOptions.Type.PAPER_TYPE.hintRes)
        findViewById<TextInputEditText>(R.id.etCoatingType).setHint(PrintOptions.Type.COATING_TYPE.hintRes)
        findViewById<TextInputEditText>(R.id.etSideType).setHint(PrintOptions.Type.SIDE_TYPE.hintRes)

        // Copied into a local value so it can be smart-cast; the property is mutable and is
        // reassigned by network callbacks.
        val order = order
        if (order != null)
            showOrder(order)
        else
            requestOrder()

        // These fields work as buttons. On ACTION_UP the picker opens and true consumes the touch,
        // so the field never takes focus or raises the keyboard. performClick keeps the normal
        // click handling for accessibility, and every other action returns false.
        findViewById<TextInputEditText>(R.id.etCountry).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Opens only once an order exists, because the country codes offered come from
                // that order's options.
                this.order?.let { showCountryPicker(it, null) }
                view.performClick()
                true
            } else
                false
        }
        // showPrintOptionPicker decides for itself whether there is anything to pick, so a tap may
        // do nothing.
        findViewById<TextInputEditText>(R.id.etPaperSize).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showPrintOptionPicker(PrintOptions.Type.PAPER_SIZE)
                view.performClick()
                true
            } else
                false
        }
        findViewById<TextInputEditText>(R.id.etPaperType).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showPrintOptionPicker(PrintOptions.Type.PAPER_TYPE)
                view.performClick()
                true
            } else
                false
        }
        findViewById<TextInputEditText>(R.id.etCoatingType).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showPrintOptionPicker(PrintOptions.Type.COATING_TYPE)
                view.performClick()
                true
            } else
                false
        }
        findViewById<TextInputEditText>(R.id.etSideType).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showPrintOptionPicker(PrintOptions.Type.SIDE_TYPE)
                view.performClick()
                true
            } else
                false
        }

        // The copies field is committed in two steps: the IME action checks the number and drops
        // focus, and the focus listener below then sends it.
        findViewById<EditTextWithOnBack>(R.id.etCopies).initImeAction()
        findViewById<EditTextWithOnBack>(R.id.etCopies).onImeDone {
            // For example, "0", "-3" or "abc" all put back the order's current count. A positive
            // number stays in the field and is sent once focus clears.
            val copies = findViewById<EditTextWithOnBack>(R.id.etCopies).textString().toIntegerOrNull()
            // Restore the current amount instead of an invalid one
            if ((copies ?: 0) <= 0)
                findViewById<EditTextWithOnBack>(R.id.etCopies).setText(this.order?.copies?.toString())
            // Focus is cleared in a later message-loop pass. Losing focus fires the focus
            // listener, which checks the range and updates the order.
            findViewById<EditTextWithOnBack>(R.id.etCopies).post { findViewById<EditTextWithOnBack>(R.id.etCopies).clearFocus() }
        }
        // Pressing back while editing just drops focus, which also commits the value through the
        // focus listener.
        findViewById<EditTextWithOnBack>(R.id.etCopies).setOnEditTextImeBackListener { view, _ -> view.clearFocus() }
        findViewById<EditTextWithOnBack>(R.id.etCopies).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus)
                // On gaining focus the field switches from the plural label set by showOrder to
                // the bare number, so it can be edited.
                findViewById<EditTextWithOnBack>(R.id.etCopies).setText(this.order?.copies?.toString())
            else {
                // The focus change can happen while the screen is being torn down; the work is
                // skipped when no live activity is found.
                val activity = findActivity(v.context)
                if (activity != null && !activity.isDestroyed) {
                    hideKeyboard(activity, v)
                    val copies = findViewById<EditTextWithOnBack>(R.id.etCopies).textString().toIntegerOrNull()
                    if (copies != null) {
                        // An out-of-range value shows the allowed range and keeps the typed text
                        // without sending anything. For example, with minimum 50 and maximum 1000,
                        // typing 20 only shows the error.
                        if (this.order != null && (copies < this.order!!.minCopies || copies > this.order!!.maxCopies)) {
                            Logger2.setError(
                                findViewById<EditTextWithOnBack>(R.id.etCopies),
                                formatRes(R.string.please_choose_between_d1_and_d2, this.order!!.minCopies, this.order!!.maxCopies)
                            )
                            return@setOnFocusChangeListener
                        }

                        // Only a changed count sends a PUT, and showOrder redraws the field from
                        // the response. An unchanged count just puts the plural label back.
                        if (copies != this.order?.copies) {
                            Analytics.track("Selected print copies", mapOf("option" to copies.toString()))
                            Logger2.clearError(findViewById<EditTextWithOnBack>(R.id.etCopies))
                            this.order?.let { updateOrder(it) { order -> order.copies = copies } }
                        } else
                            findViewById<EditTextWithOnBack>(R.id.etCopies).setText(pluralRes(R.plurals.p_copies, copies))
                    }
                }
            }
        }

        // Every check runs even after one fails, so all empty fields show their errors at the same
        // time.
        findViewById<Button>(R.id.bContinue).setOnClickListener {
            Logger2.clearError(findViewById<EditTextWithOnBack>(R.id.etCopies))
            var invalid = false

            if (this.order?.paperSize.isNullOrEmpty()) {
                Logger2.setErrorRes(findViewById<TextInputEditText>(R.id.etPaperSize), R.string.please_specify)
                invalid = true
            }
            if (this.order?.paperType.isNullOrEmpty()) {
                // showOrder writes placeholder text into this field when no paper type is set.
                // Clearing it first lets the error show on an empty field.
                findViewById<TextInputEditText>(R.id.etPaperType).setText(null)
                Logger2.setErrorRes(findViewById<TextInputEditText>(R.id.etPaperType), R.string.please_specify)
                invalid = true
            }
            if (this.order?.coatingType.isNullOrEmpty()) {
                Logger2.setErrorRes(findViewById<TextInputEditText>(R.id.etCoatingType), R.string.please_specify)
                invalid = true
            }
            if (this.order?.sideType.isNullOrEmpty()) {
                Logger2.setErrorRes(findViewById<TextInputEditText>(R.id.etSideType), R.string.please_specify)
                invalid = true
            }

            val copies = findViewById<EditTextWithOnBack>(R.id.etCopies).textString().toIntegerOrNull()
            if (copies == null || this.order != null && (copies < this.order!!.minCopies || copies > this.order!!.maxCopies)) {
                Logger2.setError(
                    findViewById<EditTextWithOnBack>(R.id.etCopies),
                    formatRes(R.string.please_choose_between_d1_and_d2, this.order!!.minCopies, this.order!!.maxCopies)
                )
                invalid = true
            }

            // If the typed count equals the order's count, the order is final and the editor
            // opens. Otherwise the new count is sent first, and Continue has to be pressed again
            // after the response.
            if (!invalid) {
                if (copies == this.order?.copies) {
                    this.order?.let { order ->
                        Event("cmdKillExportActivity").post(0L)
                        // The flags bring an existing editor instance to the front instead of
                        // stacking a new one. The current page passed is the last selected page,
                        // 1-based.
                        startActivity(
                            intentFor<DesignEditorActivity>(
                                "argProject" to project.toJsonString(),
                                "argEditorCurrentPage" to pages.last() + 1,
                                "argPrintOrder" to order.toJsonString(),
                                "argPrintPages" to pages
                            ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        )
                        finish()
                    }
                } else
                    this.order?.let { updateOrder(it) { order -> order.copies = copies } }
            }
        }
    }

    /**
     * Opens the feedback form directly, with the page and format details from printDebugInfo
     * attached.
     */
    fun contactForSizeInconsistency() = showFeedbackForm(directly = true, debugInfoListener = { printDebugInfo(it) })

    /**
     * Called when the server answers 406 or the project is marked not printable. It sorts the
     * selected pages into unsupported sizes and pixel-sized pages, then either reopens the editor
     * for repair, offers an auto fix or contact through a dialog, or sends the user to the
     * feedback form. In every branch except an accepted auto fix, the screen closes.
     */
    fun onPrintNotSupported() {
        Analytics.track(
            "Print not supported",
            mutableMapOf(
                "print_pages" to pages.size.toString(),
                "project_pages" to project.pages.size.toString()
            ).apply {
                project.findFormatName()?.let { this["project_format"] = it }
            }
        )

        // A project marked printable that still cannot be printed is reported as a bug. Any other
        // case is reported as a feature request.
        val reason =
            if (project.printable == true)
                Support.LIVE_BUG
            else
                Support.FEATURE_REQUEST

        val projectFormat = project.findFormat()
        // The density used to turn page and print sizes into pixels, so sizes in different units
        // can be compared: 72 for PDF projects, 96 otherwise.
        val screenDensity = if (project.isPdf) 72f else 96f

        // Selected pages that match neither the project format nor any known print size
        val unsupportedSelectedPages = pages.filter { i ->
            val page = project.pages[i]
            Logger2.debug("print page $i size ${page.dimensions}")
            // With no project format, a page counts as unsupported only if it is sized in px.
            projectFormat?.run {
                // When the page has a label and the project has a format, only the labels are
                // compared. Otherwise width, height and unit must all match exactly.
                val pageMatchesOriginalFormat =
                    if (page.label.isNotEmpty() && project.format != null)
                        page.label == project.format
                    else
                        page.width.toFloat() == width &&
                                page.height.toFloat() == height &&
                                page.unit == unit

                // A page that differs from the project format is still supported if it matches a
                // known print size.
                if (!pageMatchesOriginalFormat) {
                    // Both the page and each known size are converted to pixels at the same
                    // density. They match when width and height each differ by less than 1 px, so
                    // sizes given in different units can still count as the same.
                    val pageDimensionsMatchingAnyStandardSize = Cache.printSizes.any { (sizeUnit, sizes) ->
                        val matches = sizes.any { size ->
                            (abs(page.width.toFloat().convertFromInchesToPx(page.unit, screenDensity) - size.width.convertFromInchesToPx(sizeUnit, screenDensity)) < 1f &&
                                    abs(page.height.toFloat().convertFromInchesToPx(page.unit, screenDensity) - size.height.convertFromInchesToPx(sizeUnit, screenDensity)) < 1f).also {
                                if (it)
                                    Logger2.debug("print page $i (${page.dimensions}) and size $size $sizeUnit match within tolerance <1.0 px")
                            }
                        }
                        Logger2.debug("print page $i has matching print size: $matches")
                        matches
                    }
                    !pageDimensionsMatchingAnyStandardSize
                } else
                    false
            } ?: (page.unit == "px")
        }

        // The selected pages sized in px, gathered only when the project format has a unit to
        // convert from.
        val pxPagesInching = if (projectFormat?.unit != null) project.pages.filterIndexed { index, it -> it.unit == "px" && pages.contains(index) } else listOf()

        // Set by either auto fix button, so the dialog's dismiss listener does not close the
        // screen while the copy is being made.
        var autofixing = false

        // The direct repair path needs at most two selected pages, and every selected px page must
        // be within 1 px of the project format size in both dimensions. The original project is
        // then reopened in the editor in repair mode, with no copy made.
        if (projectFormat != null && pages.size <= 2 && pxPagesInching.isNotEmpty() &&
            pxPagesInching.all {
                it.unit == "px" &&
                    abs(projectFormat.width.convertFromInchesToPx(projectFormat.unit!!, screenDensity) - it.width) < 1f &&
                    abs(projectFormat.height.convertFromInchesToPx(projectFormat.unit!!, screenDensity) - it.height) < 1f
            }
        ) {
            Logger2.info("All unsupported selected pages can be autofixed by reopening in the editor and saving them")
            Event("cmdKillExportActivity").post(0L)

            startActivity(
                intentFor<DesignEditorActivity>(
                    "argProject" to project.toJsonString(),
                    "argPrintRepairProject" to true,
                    "argPrintPages" to pages,
                    "argEditorCurrentPage" to pages.last() + 1
                ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            finish()
            return
        }

        // Nothing selected can be printed, so the user goes straight to the feedback form and the
        // screen closes.
        if (unsupportedSelectedPages.size == pages.size) {
            Logger2.info("All selected pages are unsupported for printing")

            showFeedbackForm(reason, attachInfo = true, debugInfoListener = printDebugInfo)
            finish()
        } else {
            // Counts the unsupported pages that are sized in px; these get the pixel-specific
            // dialog.
            val pxPagesSelected = unsupportedSelectedPages.count { project.pages[it].unit == "px" }

            if (pxPagesSelected > 0) {
                createAlertBuilderWithMessage(
                    message = buildString {
                        append(stringRes(R.string.at_least_one_page_is_sized_in_pixels_etc))

                        // The auto-fix hint is added only when auto fix is not disabled, matching
                        // the buttons set up below.
                        if (!autoFixDisabled)
                            append("\n" + stringRes(R.string.tap_auto_fix_to_automatically_copy_your_whole_project_etc))
                    },
                    onInit = {
                        Logger2.info("Some selected pages are unsupported for printing because they are in px")

                        if (autoFixDisabled) {
                            // With auto fix disabled, the dialog offers only OK or contacting
                            // support.
                            positiveButton(android.R.string.ok) {}
                            negativeButton(formatRes(R.string.contact_s, AppInfo.supportEmail)) {
                                contactForSizeInconsistency()
                            }
                        } else {
                            // Starts the copy-and-repair flow for the unsupported pages only.
                            positiveButton(R.string.auto_fix) {
                                autofixing = true
                                autoFixForPrint(unsupportedSelectedPages)
                            }
                            negativeButtonRes(android.R.string.cancel) {}
                        }
                    }
                ).showDialogWithContentDescriptions()?.setOnDismissListener {
                    // Any dismissal other than after choosing auto fix closes the screen.
                    // autoFixForPrint closes it itself when it succeeds.
                    if (!autofixing)
                        finish()
                }
            } else {
                // Unsupported pages that are not in px differ in size from the project format.
                if (projectFormat != null && unsupportedSelectedPages.isNotEmpty()) {
                    Logger2.info("Some selected pages are unsupported for printing because they have different dimensions than the project")

                    // Shows just the size text when the format has no name, and otherwise the name
                    // with the size in brackets.
                    val projectFormatSize = projectFormat.sizeText.let {
                        if (projectFormat.formatName.isEmpty())
                            it
                        else
                            formatRes(R.string.s1_s2_in_brackets, projectFormat.formatName, it)
                    }
                    // In this branch some selected pages are still supported, so auto fix depends
                    // only on whether it is disabled.
                    val canAutoFix = unsupportedSelectedPages.size != pages.size && !autoFixDisabled

                    createAlertBuilderWithMessage(
                        message = buildString {
                            append(formatRes(R.string.some_of_your_selected_pages_are_sized_differently_from_your_projects_format_s_etc, projectFormatSize))

                            if (canAutoFix)
                                append("\n" + stringRes(R.string.tap_auto_fix_to_automatically_copy_your_whole_project_etc))
                        },
                        onInit = {
                            positiveButton(android.R.string.ok) {}

                            if (canAutoFix)
                                neutralButton(R.string.auto_fix) {
                                    autofixing = true
                                    autoFixForPrint(unsupportedSelectedPages)
                                }
                            else
                                negativeButton(formatRes(R.string.contact_s, AppInfo.supportEmail)) {
                                    contactForSizeInconsistency()
                                }
                        }
                    ).showDialogWithContentDescriptions()?.setOnDismissListener {
                        // Same rule as the pixel dialog: the screen stays open only when auto fix
                        // was chosen.
                        if (!autofixing)
                            finish()
                    }
                } else {
                    // Every selected page passed the size checks, so the cause is unknown and is
                    // reported through the feedback form.
                    Logger2.info("All selected pages are supported for printing, but it's still not possible to print")
                    showFeedbackForm(reason, attachInfo = true, debugInfoListener = printDebugInfo)
                    finish()
                }
            }
        }
    }

    /**
     * Works through the project's state one step per call and calls itself again after each fetch.
     * A project that must reload is fetched first; printable true posts the order request;
     * printable false goes to onPrintNotSupported; printable unknown fetches the design's
     * printable flag first.
     */
    fun requestOrder() {
        if (project.mustReload) {
            progressVisibility = View.VISIBLE
            fetchProjectWithId(project.encodedId) { project ->
                if (project != null) {
                    // Request a new order after updating the necessary project details
                    this.project = project
                    // The refreshed project is written back into the intent, so a recreated screen
                    // starts from it and not from the stale copy.
                    intent.putExtra("argProject", project.toJsonString())
                    // Progress is hidden for an unprintable project because the next call goes to
                    // onPrintNotSupported. For a printable one it stays visible for the order
                    // request.
                    if (project.printable == false)
                        progressVisibility = View.GONE
                    requestOrder()
                } else {
                    toastRequestProcessingError()
                    finish()
                }
            }
        } else {
            if (project.printable == true) {
                progressVisibility = View.VISIBLE

                val array = JSONArray()
                // Page ids are added in project order, not in the order of pages. For example,
                // pages [2, 0] over ids [10, 20, 30] send {"project":{"pages":[10,30]}}.
                project.pages.forEachIndexed { i, it -> if (i in pages) array.put(it.id) }
                val joParams = JSONObject().put(
                    "project",
                    JSONObject().put("pages", array)
                )

                FirestarterK<JSONObject>(
                    this,
                    "business/print-order",
                    joParams.toRequestBody(),
                    ApiHeaders.current.value(),
                    processor = processor@{ s ->
                        val order = s.result?.toString()?.toObject(object : TypeToken<PrintOrder>() {})
                        // A batch without a project id is given this project's id.
                        order?.batch?.let {
                            if (it.projectId.isNullOrEmpty())
                                it.projectId = project.encodedId
                        }

                        // These options become the lasting printOptions that allPrintOptions falls
                        // back to.
                        if (order != null)
                            printOptions = order.options

                        // When single-choice options were filled in, updateOrder is now running
                        // and its callback will show the order and hide progress, so this callback
                        // stops here.
                        if (order != null && updateOrderWithSingleOptions(order))
                            return@processor

                        // The order is kept and shown only if it has a country code. showOrder's
                        // second argument makes it resolve a country for display.
                        if (order != null && order.countryCode?.isNotEmpty() == true) {
                            this@OrderPrintActivity.order = order

                            showOrder(order, true)
                        } else if (isNetworkError(s.status)) {
                            toastRequestProcessingError()
                            finish()
                        } else if (s.status == 406)
                            onPrintNotSupported()
                        else
                            showContactErrorDialog(
                                onDismissListener = { finish() },
                                debugInfoListener = { joData -> joData.put("request", joParams).put("status", s.status) }
                            )

                        // Reached by every branch except the autofill early return.
                        progressVisibility = View.GONE
                    }
                )
            } else if (project.printable == false)
                // Reached directly when printable is already false, with no request made.
                onPrintNotSupported()
            else {
                progressVisibility = View.VISIBLE

                // Update the project's printable tag, then request the order
                FirestarterK<JSONObject>(
                    this,
                    "brand/designs/${project.encodedId}",
                    headers = ApiHeaders.current.value(),
                    processor = { s ->
                        s.result?.let {
                            val printable = it.getBoolean("is_printable")
                            project.printable = printable
                            // Writes the new printable flag into the cached copies of the project.
                            updateProjectInCachesWithDefaults(project)

                            if (!printable)
                                progressVisibility = View.GONE

                            // printable is now set, so this call takes one of the two branches
                            // above.
                            requestOrder()
                        } ?: run {
                            toastRequestProcessingError()
                            finish()
                        }
                    }
                )
            }
        }
    }

    /**
     * Does nothing when the order's options list no supported countries. With a single country,
     * the caller's message is replaced by a fixed one saying only one country is supported.
     */
    fun showCountryPicker(order: PrintOrder, message: String?) {
        order.options?.supportedCountryCodes?.let { codes ->
            val fragment = DialogScreen.COUNTRY_PICKER.create()
            fragment.setMessage(if (codes.size == 1) stringRes(R.string.this_size_is_only_supported_in_one_country) else message)
            fragment.ensureArguments().putStringArrayList("argCountryCodes", ArrayList(codes))
            showDialogFragmentDefaults(fragment)
        }
    }

    fun showPrintOptionPicker(type: PrintOptions.Type) {
        val options = when (type) {
            PrintOptions.Type.PAPER_SIZE -> order?.options?.paperSizes
            PrintOptions.Type.PAPER_TYPE -> order?.options?.paperTypes
            PrintOptions.Type.COATING_TYPE -> order?.options?.coatingTypes
            PrintOptions.Type.SIDE_TYPE -> order?.options?.sideTypes
        }
        // For paper size, the full list is the current order's list. For the other types it comes
        // from allPrintOptions, so the picker can show the initial order's choices next to the
        // ones available now.
        val allOptions = when (type) {
            PrintOptions.Type.PAPER_SIZE -> options
            PrintOptions.Type.PAPER_TYPE -> allPrintOptions?.paperTypes
            PrintOptions.Type.COATING_TYPE -> allPrintOptions?.coatingTypes
            PrintOptions.Type.SIDE_TYPE -> allPrintOptions?.sideTypes
        }
        val selected = when (type) {
            PrintOptions.Type.PAPER_SIZE -> order?.paperSize
            PrintOptions.Type.PAPER_TYPE -> order?.paperType
            PrintOptions.Type.COATING_TYPE -> order?.coatingType
            PrintOptions.Type.SIDE_TYPE -> order?.sideType
        }

        // Opens when there is more than one choice, or exactly one that is not yet selected, and
        // no request is running. For example, paperTypes ["matte"] with no paper type opens the
        // picker, but with "matte" already selected it does not.
        if (allOptions != null && (allOptions.size > 1 || allOptions.isNotEmpty() && selected == null) && progressVisibility != View.VISIBLE) {
            val fragment = DialogScreen.PRINT_OPTION_PICKER.create()
            // The picker receives the type as its enum ordinal, the current selection, the country
            // code, and both option lists as JSON.
            fragment.withArgs(
                "index" to type.ordinal,
                "item" to selected,
                "argCountryCodes" to order?.countryCode,
                "argAllOptions" to allOptions.toTypedJson(object : TypeToken<List<String>>() {}),
                "argOptions" to options.toTypedJson(object : TypeToken<List<String>>() {})
            )
            showDialogFragmentDefaults(fragment)
        }
    }

    /**
     * Resolves a country to display when setCountry is true, which is the default when the order
     * has none. The pre-sign-in country, then the device country from Logger2, then the locale
     * country is used, each only if it equals the order's code or the options support it. For
     * example, an order for US supporting US and CA with device country CA shows CA. The resolved
     * code only drives the form; the order itself is not changed.
     */
    fun showOrder(order: PrintOrder, setCountry: Boolean = order.countryCode == null) {
        val preSignInCountry = preSignInCountryCode
        val userCountry = Logger2.deviceCountryCode(this)
        val deviceCountry = appLocale.country

        val country = run {
            if (!setCountry)
                return@run order.countryCode

            preSignInCountry?.takeIf { it == order.countryCode || order.options?.supportsCountry(it) == true }?.let {
                return@run it
            }

            userCountry?.takeIf { it == order.countryCode || order.options?.supportsCountry(it) == true }?.let {
                return@run it
            }

            // If the locale country is neither the order's nor supported, the country picker opens
            // and the order's own code is kept.
            if (order.countryCode != deviceCountry) {
                if (order.options?.supportsCountry(deviceCountry) == true)
                    return@run deviceCountry
                else
                    showCountryPicker(order, stringRes(R.string.this_size_is_not_supported_for_printing_in_your_country_etc))
            } else
                return@run deviceCountry

            return@run order.countryCode
        }

        findViewById<TextInputEditText>(R.id.etCountry).apply {
            // The tag holds the country code, and the visible text is the country name.
            tag = country

            if (country != null)
                // The name arrives asynchronously, and the field is enabled only once it has been
                // set.
                fetchCountry(country) {
                    findViewById<TextInputEditText>(R.id.etCountry).apply {
                        setText(it.name)
                        isEnabled = true
                    }
                }
            else {
                // With no country the form cannot continue, so the contact dialog closes the
                // screen when dismissed.
                setText(R.string.terrible_failure)
                val exception = Exception("No country code returned after requesting print order: ${order.toJsonString()}")
                Logger2.error(exception)

                showContactErrorDialog(exception = exception, onDismissListener = { finish() })
            }
        }
        findViewById<TextInputEditText>(R.id.etPaperSize).apply {
            tag = order.paperSize
            // Option labels are localized for the resolved country, not for the order's own code.
            setText(PrintOptions.Type.PAPER_SIZE.localize(order.paperSize, country))
            isEnabled = true
        }
        findViewById<TextInputEditText>(R.id.etPaperType).apply {
            tag = order.paperType
            // With no paper type, a placeholder label is shown in the hint color so it reads as
            // empty. Otherwise the text uses the paper size field's color.
            setText(PrintOptions.Type.PAPER_TYPE.localize(order.paperType, country) ?: stringRes(R.string.paper_type))
            setTextColor(if (order.paperType != null) findViewById<TextInputEditText>(R.id.etPaperSize).textColors else findViewById<TextInputEditText>(R.id.etPaperType).hintTextColors)
            isEnabled = true
        }
        findViewById<TextInputEditText>(R.id.etCoatingType).apply {
            tag = order.coatingType
            setText(PrintOptions.Type.COATING_TYPE.localize(order.coatingType, country))
            isEnabled = true
        }
        findViewById<TextInputLayout>(R.id.tilSideType).run {
            // The side field is hidden when the only side option offered is already selected,
            // since there is nothing to choose.
            visibility =
                if (order.sideType != null && order.sideType == order.options?.sideTypes?.singleOrNull())
                    View.GONE
                else
                    View.VISIBLE
        }
        findViewById<TextInputEditText>(R.id.etSideType).apply {
            tag = order.sideType
            setText(PrintOptions.Type.SIDE_TYPE.localize(order.sideType, country))
            isEnabled = true
        }
        findViewById<EditTextWithOnBack>(R.id.etCopies).apply {
            tag = order.copies
            // Shows the plural label; the focus listener swaps it for the bare number while
            // editing.
            setText(order.copies?.let { pluralRes(R.plurals.p_copies, it) })
            isEnabled = true
            canBeFocused = true
            isLongClickable = true
        }
        order.pricing?.let { pricing ->
            pricing.total?.let { total ->
                getCurrencyFormat(pricing.currency).let { format ->
                    val shipping = pricing.shipping
                    // The total shown includes shipping. For example, a total of 40.0 with
                    // shipping 5.5 shows 45.5 in the pricing currency, and no shipping adds 0.
                    findViewById<TextView>(R.id.tvTotal).text = format.format(total + (shipping ?: 0.0))
                    findViewById<TextView>(R.id.tvShipping).text = shipping?.let { formatRes(R.string.shipping_estimate_from_s_to_your_country, format.format(it)) }
                }
                // With pricing present but no total, the estimate area keeps its previous state.
                findViewById<View>(R.id.llEstimate).visibility = View.VISIBLE
            }
        } ?: run {
            findViewById<TextView>(R.id.tvShipping).text = null
            findViewById<View>(R.id.llEstimate).visibility = View.GONE
        }

        // Continue is usable only once a country was resolved for display.
        findViewById<Button>(R.id.bContinue).isEnabled = country != null
    }

    /**
     * Sends a PUT for a changed copy of the order and then either shows the server's answer or
     * reports an error. Setting deselecting to true skips the single-option autofill on the
     * response, so an option the user just cleared is not filled straight back in.
     */
    fun updateOrder(order: PrintOrder, deselecting: Boolean = false, deselect: (PrintOrder) -> Unit) {
        progressVisibility = View.VISIBLE

        // The edit is made on a clone, so the current order stays as it was if the request fails.
        val clone = order.clone()
        deselect(clone)

        FirestarterK<JSONObject>(
            this,
            "business/print-order/${order.id}",
            clone.toJson().toRequestBody(),
            ApiHeaders.current.value(),
            method = MethodType.PUT,
            processor = processor@{ s ->
                val result = s.result
                // Keeps the sent order when nothing came back and there is no order yet
                var restored = false

                if (result != null) {
                    // If parsing yields null, order becomes null, and the parse-error dialog below
                    // is shown.
                    this@OrderPrintActivity.order = result.toString().toObject(object : TypeToken<PrintOrder>() {})
                    this@OrderPrintActivity.order?.let {
                        // A changed country replaces printOptions, so allPrintOptions follows the
                        // options of the new country.
                        if (order.countryCode != it.countryCode)
                            printOptions = it.options
                    }
                    this@OrderPrintActivity.order?.batch?.let {
                        if (it.projectId.isNullOrEmpty())
                            it.projectId = project.encodedId
                    }
                } else if (this@OrderPrintActivity.order == null) {
                    // With no response and no order yet, the order that was sent is kept as the
                    // current one.
                    this@OrderPrintActivity.order = order
                    restored = true
                }

                // The autofill pass runs only on a real response that was not caused by
                // deselecting. If it starts another update, this callback stops and leaves
                // progress showing for that request.
                if (result != null && !restored && !deselecting)
                    this@OrderPrintActivity.order?.let {
                        if (updateOrderWithSingleOptions(it))
                            return@processor
                    }

                // On success, errors are cleared only on fields that now have a value, so
                // still-empty fields keep their "please specify" marks.
                if ((result != null || restored) && this@OrderPrintActivity.order?.countryCode != null) {
                    if (this@OrderPrintActivity.order?.paperSize != null)
                        Logger2.clearError(findViewById<TextInputEditText>(R.id.etPaperSize))
                    if (this@OrderPrintActivity.order?.paperType != null)
                        Logger2.clearError(findViewById<TextInputEditText>(R.id.etPaperType))
                    if (this@OrderPrintActivity.order?.coatingType != null)
                        Logger2.clearError(findViewById<TextInputEditText>(R.id.etCoatingType))
                    if (this@OrderPrintActivity.order?.sideType != null)
                        Logger2.clearError(findViewById<TextInputEditText>(R.id.etSideType))
                    this@OrderPrintActivity.order?.let { showOrder(it) }
                    progressVisibility = View.GONE
                    return@processor
                }

                // A response that could not be parsed shows a contact dialog. No response at all
                // only shows a toast, and the previous order is left in place.
                if (result != null)
                    showContactErrorDialog(exception = Exception("Unable to parse print order: $result"))
                else
                    toastRequestProcessingError()

                progressVisibility = View.GONE
            }
        )
    }

    // Picks every option that has only a single choice and raises copies to the minimum
    fun updateOrderWithSingleOptions(order: PrintOrder): Boolean {
        // Each value is non-null only when the field is empty and exactly one choice exists. For
        // example, no paper size with paperSizes ["A4"] gives "A4", while ["A4", "A5"] gives null.
        val countryCode = if (order.countryCode?.isNotEmpty() == true) null else order.options?.supportedCountryCodes?.singleOrNull()
        val paperSize = if (order.paperSize?.isNotEmpty() == true) null else order.options?.paperSizes?.singleOrNull()
        val paperType = if (order.paperType?.isNotEmpty() == true) null else order.options?.paperTypes?.singleOrNull()
        val coatingType = if (order.coatingType?.isNotEmpty() == true) null else order.options?.coatingTypes?.singleOrNull()
        val sideType = if (order.sideType?.isNotEmpty() == true) null else order.options?.sideTypes?.singleOrNull()
        // For example, 10 copies with a minimum of 25 gives 25. With no copies set, the count is
        // left alone.
        val copies = order.copies?.let { if (it < order.minCopies) order.minCopies else null }

        return if (
            countryCode != null ||
            paperSize != null ||
            paperType != null ||
            coatingType != null ||
            sideType != null ||
            copies != null
        ) {
            // Sent with deselecting false, so the response runs this check again. The chain stops
            // once nothing is left to fill.
            updateOrder(order, false) {
                it.countryCode = countryCode ?: it.countryCode
                it.paperSize = paperSize ?: it.paperSize
                it.paperType = paperType ?: it.paperType
                it.coatingType = coatingType ?: it.coatingType
                it.sideType = sideType ?: it.sideType
                it.copies = copies ?: it.copies
            }

            // True tells the caller an update is in progress and its own handling should stop.
            true
        } else
            false
    }

    /**
     * Creates a new design based on the current project in the active company, in the same folder
     * when one is set. On success it opens that copy in the editor in repair mode on the given
     * page indices, starting at the last one, 1-based.
     */
    fun autoFixForPrint(unsupportedSelectedPages: List<Int>) {
        progressVisibility = View.VISIBLE

        val joParams = JSONObject().put("based_on", project.id)

        // A folderId of 0 sends no folder field.
        if (project.folderId != 0L)
            joParams.put("folder", project.folderId)

        FirestarterK<JSONObject>(
            this,
            "brand/companies/$activeCompanyKey/designs",
            joParams.toRequestBody(),
            ApiHeaders.current.value(),
            processor = { s ->
                val copy = s.result?.toString()?.toObject(object : TypeToken<Project>() {})

                if (copy != null) {
                    // On success the export screen is told to close before the editor opens, and
                    // this screen finishes after it.
                    Event("cmdKillExportActivity").post(0L)
                    startActivity(
                        intentFor<DesignEditorActivity>(
                            "argProject" to copy.toJsonString(),
                            "argPrintRepairProject" to true,
                            "argPrintPages" to unsupportedSelectedPages.toIntArray(),
                            "argEditorCurrentPage" to unsupportedSelectedPages.last() + 1
                        ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                } else {
                    toastRequestProcessingError()
                    // On failure the screen stays open, and only the progress indicator is
                    // removed.
                    progressVisibility = View.GONE
                }
            }
        )
    }

    /**
     * Handles the results of the two pickers. Each one sends an update only when the chosen value
     * differs from the order's current value.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPrintOptionSelected" -> {
                (event.data as PrintOptions.Type).let { type ->
                    event.text?.let {
                        // The event name is built from the type's key with underscores turned into
                        // spaces; a key of paper_size, for example, gives "Selected paper size".
                        Analytics.track("Selected ${type.toKey().replace('_', ' ')}", mapOf("option" to it))
                    }

                    when (type) {
                        // A null selection clears the option and passes deselecting as true, so
                        // the autofill does not pick it again at once.
                        PrintOptions.Type.PAPER_SIZE -> event.text.let { optionSelected ->
                            if (optionSelected != order?.paperSize)
                                order?.let { order ->
                                    updateOrder(order, optionSelected == null) { it.paperSize = optionSelected }
                                }
                        }
                        PrintOptions.Type.PAPER_TYPE -> event.text.let { optionSelected ->
                            if (optionSelected != order?.paperType)
                                order?.let { order ->
                                    updateOrder(order, optionSelected == null) { it.paperType = optionSelected }
                                }
                        }
                        PrintOptions.Type.COATING_TYPE -> event.text.let { optionSelected ->
                            if (optionSelected != order?.coatingType)
                                order?.let { order ->
                                    updateOrder(order, optionSelected == null) { it.coatingType = optionSelected }
                                }
                        }
                        PrintOptions.Type.SIDE_TYPE -> event.text.let { optionSelected ->
                            if (optionSelected != order?.sideType)
                                order?.let { order ->
                                    updateOrder(order, optionSelected == null) { it.sideType = optionSelected }
                                }
                        }
                    }
                }
            }
            "cmdCountrySelected" -> {
                (event.data as Country).code.let { countryCodeSelected ->
                    if (countryCodeSelected != order?.countryCode)
                        // A new country is sent with autofill allowed. The selection is tracked
                        // even when the country did not change.
                        order?.let { updateOrder(it, false) { order -> order.countryCode = countryCodeSelected } }

                    Analytics.track("Selected print country", mapOf("option" to countryCodeSelected))
                }
            }
        }
    }

    /**
     * The saved order is read in onCreate before the intent's, so edits made on this screen
     * survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        order?.run {
            outState.putSerialized("argPrintOrder", this)
        }
    }
}
