/*
 * Shows the design sizes the user can create from, grouped under their categories, and starts a
 * new design from the chosen size. onCreate reads the allowed units from the intent. initialItems
 * turns Cache.formats into one flat list of category headers and sizes, and can move non-digital
 * sizes into a printable block at the top. refreshFromNetwork reloads sizes and formats when the
 * caches are stale, then rebuilds the list. Picking a size opens PickTemplateActivity; an OK
 * result from it closes this screen with OK. A custom size arrives as an Event, is turned into a
 * project by createProjectFrom, and opens the editor.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.addProjectToCachesWithDefaults
import com.dorderio.app.model.cacheEndpointResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.encodeForLog
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.activeCompanyKey
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.fetchFormats
import com.dorderio.app.utilities.fetchStandardSizes
import com.dorderio.app.utilities.getPreSignInCountryCode
import com.dorderio.app.utilities.isCustomCompany as hasCustomCompanyContext
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.isFlyrNonGrids
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternal
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.printablesCategory as printableFormatsCategory
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.showProgressDialog
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.initRecyclerView
import com.dorderio.core.base.recycler.load
import com.dorderio.core.base.recycler.onRefreshFinished
import com.dorderio.core.util.createCustomAlertBuilder as createCustomAlertBuilderDefaults
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.android.material.button.MaterialButton
import drawables.TextIconDrawable
import extensions.withArguments as withArgs
import helpers.findActivity as activityOf
import resources.color as colorOf
import resources.dp as dpToPx
import resources.dp as dpToPxFloat
import resources.getString as resString
import holders.PrintableFormatsViewHolder
import logging.logException
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.ProjectFolder
import intents.ActivityStarter
import config.ConfigLoader as Hosts
import org.json.JSONObject
import analytics.Analytics
import config.AppInfo as AppInfoProvider
import views.horizontalPadding
import views.verticalPadding
import java.util.Locale

class FormatSelectionActivity : RecyclerActivity<AccountInfo>() {
    /**
     * Set to true once a retry has finished its internal ping. While it is true, a further
     * connection error shows the contact suggestion instead of another retry prompt; nothing shown
     * here sets it back to false.
     */
    var connectionRetried = false

    /**
     * Holds the allowed unit strings, which filter the sizes, decide whether the printable block
     * exists and pick the custom dialog's starting unit. initialItems reads it, so onCreate must
     * assign it before the list is built.
     */
    lateinit var units: Array<String>

    override fun onRestoreState(savedInstanceState: Bundle?) {
        initRecyclerView(savedInstanceState)
        setUpRecyclerView()

        recyclerView.horizontalPadding = dpToPx(8)
        recyclerView.verticalPadding = dpToPx(4)

        load(1)
    }

    /**
     * Each category goes in as a header followed by its kept sizes. The printable block exists
     * only when "px" is not allowed, printing is enabled and microApp is null or has printable
     * formats; the != false check makes a null microApp count as yes. For example, units
     * ["in","cm"] with printing on and no microApp start an empty printable list.
     */
    override val initialItems: List<AccountInfo> get() {
        // A null value means any size passes the brand filter. Otherwise a size passes only if its
        // own id or its category id is in the brand list.
        val customBrandFormats = if (isAppFlavorSet && !hasCustomCompanyContext)
            AppInfoProvider.brandSizes else null
        val printableFormats = if ("px" !in units && isPrintEnabled) {
            if (microApp?.hasPrintableFormats() != false) ArrayList<AccountInfo>() else null
        } else null
        val formats = ArrayList<AccountInfo>()

        Cache.formats.forEach { format ->
            val accounts = format.items.filterTo(ArrayList()) {
                val unit = it.unit

                // A size with a null unit, a unit outside units, a failed brand check or
                // isAvailable false is dropped.
                unit != null &&
                        unit in units &&
                        (
                                customBrandFormats == null ||
                                    it.id in customBrandFormats ||
                                    format.id in customBrandFormats
                                ) &&
                        it.isAvailable
            }

            if (printableFormats != null) {
                val printableAccounts = accounts.filter { !it.isDigital }

                if (printableAccounts.isNotEmpty()) {
                    // Non-digital sizes leave their category and are regrouped under it in the
                    // printable block; a category of only non-digital sizes is then listed there
                    // alone.
                    accounts.removeAll(printableAccounts)

                    printableFormats += format
                    printableFormats += printableAccounts
                }
            }

            // A category whose sizes are all gone adds nothing. Without a printable block the
            // CUSTOM_FORMATS category adds its sizes with no header. With a printable block it
            // gets a header like every other category.
            formats += when {
                printableFormats != null || format.id != "CUSTOM_FORMATS" ->
                    if (accounts.isEmpty()) emptyList() else listOf(format) + accounts
                else ->
                    accounts
            }
        }

        // The printable block goes first. The entry from printableFormatsCategory then goes at
        // index printableFormats.size, just after the block. If the block is empty and formats is
        // not, that entry lands at index 0.
        if (printableFormats != null && printableFormats.isNotEmpty())
            formats.addAll(0, printableFormats)

        if (printableFormats != null && formats.isNotEmpty())
            formats.add(printableFormats.size, printableFormatsCategory(ArrayList()))

        // Added after the printable inserts, so it becomes the first row in every case where it is
        // added.
        if (!isDorderioApp)
            formats.apply { add(0, CachedAccount().apply { name = resString(R.string.custom_format); isCustom = true }) }

        return formats
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra falls back to pixels only, which also turns off the printable block.
        units = intent.getStringArrayExtra("UNITS") ?: arrayOf("px")
    }

    /**
     * The id test comes first, so a PRINTABLE_FORMATS row gets type 2 even if it is a
     * CachedAccount. Other CachedAccount rows are type 1, and category headers are type 0.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return when {
            item.id == "PRINTABLE_FORMATS" -> 2
            item is CachedAccount -> 1
            else -> 0
        }
    }

    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            2 -> R.layout.item_printable_formats
            1 -> R.layout.item_format
            else -> R.layout.item_format_category
        }

    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<AccountInfo> =
        when (viewType) {
            2 -> PrintableFormatsViewHolder(this, view, view)
            1 -> IconFormatViewHolder(view)
            else -> FormatViewHolder(view)
        }

    /**
     * Only CachedAccount rows respond to a tap; headers and the printable row do nothing here.
     */
    override fun onItemClick(view: View, position: Int) {
        when (val item = items[position]) {
            is CachedAccount -> {
                if (item.isCustom && item.id == "0") {
                    val fragment = DialogScreen.CUSTOM_FORMAT.create()

                    fragment.withArgs(
                        "UNIT" to if (getPreSignInCountryCode() == Locale.US.country && "in" in units) "in" else if ("cm" in units) "cm" else "px"
                    )

                    showDialog(fragment)
                } else {
                    trackFormatSelection(item)

                    // Request code 9200 links this start to the check in onActivityResult. The
                    // size is passed to the picker as a JSON string.
                    ActivityStarter.startForResult(this@FormatSelectionActivity, PickTemplateActivity::class.java, 9200,
                        "argLayoutFormat" to item.toJsonString()
                    )
                }
            }
        }
    }

    /**
     * Each branch ends in onRefreshFinished, so the refresh always completes.
     */
    override fun refreshFromNetwork() {
        if (isPagingEnabled) {
            fetchStandardSizes(activityOf(this)) { sizesSet ->
                if (sizesSet && Cache.formats.isNotEmpty() && !Cache.isFormatsOutdated && (isFlyrNonGrids || prefs.contains("paper_measure_unit"))) {
                    refreshAdapter()

                    onRefreshFinished()
                } else if (sizesSet) {
                    fetchFormats(
                            company = activeCompanyKey,
                            force = Cache.formats.isNotEmpty() && Cache.isFormatsOutdated
                        ) { success, _ ->
                        if (success)
                            refreshAdapter()

                        onRefreshFinished()
                    }
                } else {
                    // Reached only when the standard sizes fail to load.
                    toastRequestProcessingError()

                    onRefreshFinished()
                }
            }
        } else {
            refreshAdapter()
            onRefreshFinished()
        }
    }

    override val isPagingEnabled: Boolean
        get() {
            // && binds tighter than ||, so the last test means no stored paper_measure_unit and no
            // unitFilter. Any one true test makes refreshFromNetwork fetch.
            return Cache.isFormatsOutdated || Cache.customFonts.isEmpty() || Cache.templateSets.isEmpty() || Cache.printSizes.isEmpty() || !prefs.contains("paper_measure_unit") && Cache.unitFilter == null
        }

    /**
     * Custom entries are logged with id "custom" in place of their real id, and a null unit is
     * logged as "unknown".
     */
    fun trackFormatSelection(item: CachedAccount) {
        Analytics.logEvent(
            "Selected create format", mapOf("id" to (if (item.isCustom) "custom" else item.id), "width" to item.width.toString(), "height" to item.height.toString(), "unit" to (item.unit ?: "unknown"))
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only an OK result passes OK up and closes this screen. Cancel or any other code
            // leaves the list open.
            9200 -> if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode)
                finish()
            }
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when {
            // Matching on this activity's hashCode makes each instance ignore selections posted
            // for another instance.
            event.command == "cmdFormatSelected" && event.number == hashCode() -> {
                val item = event.data as CachedAccount

                // Builds a request body of the form {"custom_format":{"width","height","unit"}}.
                // Tracking on the last line runs right away, before the request finishes.
                createProjectFrom(JSONObject().apply {
                    put("custom_format", JSONObject().apply {
                        put("width", item.width)
                        put("height", item.height)
                        put("unit", item.unit)
                    })
                }) { project, projectId, folderId ->
                    ActivityStarter.start(this@FormatSelectionActivity, DesignEditorActivity::class.java,
                        "argProjectId" to projectId,
                        "argProject" to project?.toJsonString(),
                        "argFolderId" to folderId,
                        "argPreviewBlankSize" to Size(item.width, item.height).toJsonString(),
                        "argCreatedFromTemplate" to true,
                        "argReopenAppOnFinish" to true
                    )

                    // This runs only after the editor has been started, so the caller receives OK
                    // after the project exists.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                trackFormatSelection(item)
            }
        }
    }

    /**
     * Calls action only when the server returns status 201 with a body and dismissDialog returns
     * true. Other outcomes show a message, a retry prompt or nothing.
     */
    fun createProjectFrom(params: JSONObject, action: (project: Project?, projectId: String, folderId: Long) -> Unit) {
        val folderId = ProjectFolder.defaultFolderId

        // A default folder id of 0 means no folder, so the field is left out of the request.
        if (folderId != 0L)
            params.put("folder", folderId)

        showProgressDialog(R.string.processing)

        FirestarterK<JSONObject>(
            this,
            "brand/companies/%s/designs".format(activeCompanyKey),
            params.toRequestBody(),
            Hosts.api.url(),
            authenticated = true
        ) {
            val json = it.result

            if (it.status == 201 && json != null) {
                val projectId = json.getString("encoded_id")
                // When makeProjectFromJson returns null, nothing is cached but action still gets
                // the id with a null project.
                val project = makeProjectFromJson(json)?.apply {
                    createdWithoutOpening = true
                }

                if (project != null) {
                    // The cache key is built from activeCompanyIdString, while the request path
                    // above uses activeCompanyKey.
                    cacheEndpointResult(Hosts.api.url() + "brand/companies/%1\$s/designs/%2\$s".format(activeCompanyIdString, projectId), json)
                    activityOf(this@FormatSelectionActivity).addProjectToCachesWithDefaults(project, folderId, notify = true)
                }

                if (dismissDialog())
                    action(project, projectId, folderId)
            } else if (!checkOnline(activityOf(this@FormatSelectionActivity)) && dismissDialog()) {
                val connectionError = it.connectionError
                val simpleErrorMessage = "create_project_${it.status}"

                // Level 5 is used for connection errors and 6 for everything else, and the
                // response body goes through encodeForLog first.
                logException(if (connectionError) 5 else 6, Exception(
                    "Could not create project with format $params: ${it.status} - ${"${it.result}".encodeForLog()}"
                ))

                // There are three outcomes: a repeated connection error suggests contacting
                // support, a first connection error offers a retry, and any other error shows the
                // contact error dialog.
                if (connectionError && connectionRetried) {
                    activityOf(this@FormatSelectionActivity)?.showSuggestContactDialog(simpleErrorMessage, resString(R.string.please_check_your_connection))
                } else if (connectionError) {
                    createCustomAlertBuilderDefaults(R.string.please_check_your_internet_connection_and_try_again) {
                        // Retry pings the outside network first and the app's own host second. It
                        // repeats the same params and action only when both respond. A second pass
                        // overwrites the "folder" key with the same value rather than adding
                        // another.
                        positiveButton(R.string.retry) {
                            this@FormatSelectionActivity.showProgressDialog(R.string.processing)

                            activityOf(this@FormatSelectionActivity)?.pingExternal { online ->
                                if (online) {
                                    activityOf(this@FormatSelectionActivity)?.pingInternal { reachable ->
                                        connectionRetried = true

                                        if (reachable)
                                            this@FormatSelectionActivity.createProjectFrom(params, action)
                                        else if (this@FormatSelectionActivity.dismissDialog())
                                            activityOf(this@FormatSelectionActivity)?.showSuggestContactDialog(simpleErrorMessage, resString(R.string.please_check_your_connection))
                                    }
                                } else if (this@FormatSelectionActivity.dismissDialog())
                                    this@FormatSelectionActivity.showContextToastRes(R.string.please_check_your_connection)
                            }
                        }
                        negativeButton(android.R.string.cancel) {}
                    }.showDialogWithContentDescriptionsDefaults()
                } else {
                    activityOf(this@FormatSelectionActivity)?.showContactErrorDialog(simpleErrorMessage, messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                }
            }
        }
    }

    /**
     * Custom CachedAccount rows use width, height and unit joined as "WxHunit" as their image key.
     * All other rows use their id.
     */
    open inner class FormatViewHolder(view: View) : BaseRecyclerViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tvName)

        override fun bind(position: Int, item: AccountInfo) {
            val imageRequestId = (item as? CachedAccount)?.let {
                if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null
            } ?: item.id

            // The CUSTOM_FORMATS header shows the fixed custom cell image instead of an id-based
            // one.
            if (item.id == "CUSTOM_FORMATS")
                myFormats.cell.custom.set(itemView)
            else
                myFormats.cell.set(itemView, imageRequestId)

            nameView.text = item.name
        }
    }

    inner class IconFormatViewHolder(view: View) : FormatViewHolder(view) {
        /**
         * Type 1 rows use item_format, whose tvName must be a MaterialButton or this cast fails
         * when the holder is created.
         */
        val button = nameView as MaterialButton

        override fun bind(position: Int, item: AccountInfo) {
            super.bind(position, item)

            val format = item as CachedAccount

            if (item.name.isEmpty())
                nameView.text = format.description

            format.iconInfo.let { info ->
                val icon = info.iconRes
                val name = info.text
                val iconText = info.iconText

                // The text from iconInfo replaces the name and description set above.
                nameView.text = name

                // A non-zero icon resource wins. Next comes text drawn as an icon, and the
                // document icon is used when there is neither.
                if (icon != 0)
                    button.setIconResource(icon)
                else if (iconText != null) {
                    // 12 scaled by scaledDensity gives the text size in pixels; with a
                    // scaledDensity of 3.0 it is 36 px.
                    val textSize = 12 * resources.displayMetrics.scaledDensity
                    val iconColor = colorOf(this@FormatSelectionActivity, R.color.iconInactive)
                    val padding = dpToPxFloat(12f)

                    // The text is white on the iconInactive color with 12 dp padding, and the last
                    // argument is a fifth of that padding.
                    button.icon = TextIconDrawable(
                        iconText,
                        ColorStateList.valueOf(Color.WHITE),
                        textSize,
                        iconColor?.let { ColorStateList.valueOf(it.toInt()) },
                        padding,
                        0f,
                        null,
                        padding / 5f
                    )
                } else
                    button.setIconResource(R.drawable.document)
            }
        }
    }
}
