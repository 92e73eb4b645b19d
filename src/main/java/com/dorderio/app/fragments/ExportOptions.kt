package com.dorderio.app.fragments

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.hasSchedulerAccess as canSchedule
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.prefs
import com.dorderio.app.widget.Action
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alert
import com.dorderio.core.util.checkBoxAlert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toolbarActivity
import com.dorderio.flyers.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.reflect.TypeToken
import common.ScreenId
import common.getBoolean
import common.put
import extensions.withArguments
import org.json.JSONObject
import utils.setCallerId
import kotlin.jvm.internal.Ref

/**
 * What can be done with the pages picked on the export screen (ExportActivity, which gives the
 * project "argProject", the flow "argExportFlow", the template's restrictions "argRestrictions"
 * and the pages "item"): the [MainAction]s the flow, the project, the pages and the restrictions
 * allow (each has its condition), and, to share, the apps on the device that take the design's
 * files. Downloading and sharing go through the download service (DownloadProjectService), in the
 * format picked on a sheet ([showFormats]) or the action's own. The export screen sends the pages
 * picked ("cmdPagesSelected"), the updated project ("cmdUpdateProject"), the restrictions loaded
 * ("cmdRestrictionsLoaded") and the actions to run once the project's name is saved
 * ("cmdExecuteAction"), all addressed by this screen's hash code where they carry a number.
 */
class ExportOptions : RecyclerScreenFragment<ExportOptions.Item>() {

    /**
     * An action of the export: its name, its icon and when it is offered (for the project, its
     * template's restrictions, the flow and the pages picked).
     */
    enum class MainAction(
        val titleId: Int,
        val iconId: Int,
        val condition: (Project, JSONObject?, ExportFlow, List<*>) -> Boolean
    ) {
        /** The project's options (rename, folder, duplicate …) */
        MORE_OPTIONS(R.string.more_options, R.drawable.ic_more_horiz_24dp, ExportOptionsMainAction1),

        /** Share the files through the apps the system offers */
        SHARE_FILE(R.string.share, R.drawable.ic_share_24dp, ExportOptionsMainAction2),

        /** Order the design printed (every page) */
        ORDER_PRINT(R.string.order_print, R.drawable.ic_insert_drive_file_24dp, ExportOptionsMainAction3),

        /** Order the design printed by the professional printer (every page), where it may be */
        ORDER_PROFESSIONAL_PRINT(R.string.order_print, R.drawable.ic_insert_drive_file_24dp, { project, restrictions, flow, pages ->
            (flow == ExportFlow.SHARE || flow == ExportFlow.PRINT) && pages.size == project.pages.size && Action.ORDER_PROFESSIONAL_PRINT.isAvailable(project, restrictions, false)
        }),

        /** A PDF ready for print */
        DOWNLOAD_PRINT_PDF(R.string.download_print_ready_pdf, R.drawable.ic_picture_as_pdf_24dp, ExportOptionsMainAction4),

        /** The PDF */
        DOWNLOAD_PDF(R.string.download_pdf, R.drawable.ic_picture_as_pdf_24dp, ExportOptionsMainAction5),

        /** One PDF per page */
        SPLIT_PDF(R.string.split_pdf, R.drawable.ic_call_split_24dp, ExportOptionsMainAction6),

        /** A smaller PDF */
        SHRINK_PDF(R.string.shrink_pdf_file_size, R.drawable.ic_shrink_file_24dp, ExportOptionsMainAction7),

        /** The pages, in a format picked on the sheet */
        DOWNLOAD_PAGES(R.string.download, R.drawable.ic_file_upload_24dp, ExportOptionsMainAction8),

        /** The design, in a format picked on the sheet */
        DOWNLOAD(R.string.download, R.drawable.ic_file_upload_24dp, ExportOptionsMainAction9),

        /** The pages as JPG images in one ZIP file */
        CONVERT_TO_ZIP(R.string.convert_to_jpg_zip, R.drawable.ic_photo_library_24dp, ExportOptionsMainAction10),

        /** Schedule the page as a social post */
        SCHEDULE_POST(R.string.schedule_post, R.drawable.ic_schedule_24dp, ExportOptionsMainAction11),

        /** Copy the design's link */
        SHARE_LINK(R.string.copy_project_link, R.drawable.ic_public_24dp, ExportOptionsMainAction12),

        /** The design as a video (its animation) */
        DOWNLOAD_VIDEO(R.string.download_video, R.drawable.ic_video_library_24dp, ExportOptionsMainAction13),

        /** The page as an image, shared through the apps the system offers */
        SHARE_PAGE_IMAGE(R.string.share_page_as_image, R.drawable.ic_images_24dp, ExportOptionsMainAction14),

        DOWNLOAD_AS_JPG(R.string.download_as_jpg, R.drawable.ic_images_24dp, ExportOptionsMainActionDOWNLOAD_AS_JPG1),
        DOWNLOAD_AS_PNG(R.string.download_as_png, R.drawable.ic_images_24dp, ExportOptionsMainActionDOWNLOAD_AS_PNG1),
        DOWNLOAD_AS_PDF(R.string.download_as_pdf, R.drawable.ic_picture_as_pdf_24dp, ExportOptionsMainActionDOWNLOAD_AS_PDF1),
        DOWNLOAD_AS_MP4(R.string.download_as_mp4, R.drawable.ic_video_library_24dp, ExportOptionsMainActionDOWNLOAD_AS_MP41),
        CONVERT_TO_DOC(R.string.convert_to_doc, R.drawable.ic_insert_drive_file_24dp, ExportOptionsMainActionCONVERT_TO_DOC1),
        CONVERT_TO_JPG(R.string.convert_to_jpg, R.drawable.ic_images_24dp, ExportOptionsMainActionCONVERT_TO_JPG1),
        CONVERT_TO_PDF(R.string.convert_to_pdf, R.drawable.ic_picture_as_pdf_24dp, ExportOptionsMainActionCONVERT_TO_PDF1),
        CONVERT_TO_PNG(R.string.convert_to_png, R.drawable.ic_images_24dp, ExportOptionsMainActionCONVERT_TO_PNG1)
    }

    /**
     * A row of the list: an [action], or an app to share to ([packageName] and [activityName],
     * with [multiple] when it takes several files at once).
     */
    class Item(
        val title: String?,
        val icon: Drawable?,
        val action: MainAction? = null,
        val packageName: String? = null,
        val activityName: String? = null,
        val multiple: Boolean = false
    )

    override val screen: ScreenId = Screen.EXPORT_OPTIONS

    /** The design exported */
    var project: Project = Project()

    /** The template's restrictions of the design (what its company lets the user do) */
    var restrictions: JSONObject? = null

    /** Why the export screen was opened */
    var exportFlow: ExportFlow = ExportFlow.SHARE

    /** The indexes of the pages picked, in order */
    var selectedPages: MutableList<Int> = mutableListOf()

    /** The formats each app to share to takes (by [appKey]) */
    val appFormats = HashMap<String, MutableList<Format>>()

    override val cache: List<Item>
        get() = getCache()

    override val needsRefresh: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        project = arguments?.getString("argProject")?.let { gson.fromJson(it, Project::class.java) } ?: Project()
        exportFlow = ExportFlow.values().getOrElse(arguments?.getInt("argExportFlow", 0) ?: 0) { ExportFlow.SHARE }
        restrictions = arguments?.getString("argRestrictions")?.let { JSONObject(it) }
        selectedPages = (savedInstanceState?.getIntegerArrayList("item") ?: arguments?.getIntegerArrayList("item"))
            ?.toMutableList() ?: mutableListOf()
        if (selectedPages.isEmpty() && project.pages.size == 1)
            selectedPages.add(0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
    }

    override fun fetchItems() {
        setItems(getCache())
        completeRefresh()
    }

    /** The key an app to share to is known by: its package and activity */
    fun appKey(activity: FragmentActivity, info: ResolveInfo): String =
        "${info.activityInfo.packageName}/${info.activityInfo.name}"

    /**
     * The rows: the actions offered, then, to share, the apps made for the design's format and
     * the apps that take its images, PDF or video (one row per app; a second row for the apps that
     * take several images at once).
     */
    @JvmName("buildCache")
    fun getCache(): List<Item> {
        val items = MainAction.values()
            .filter { it.condition(project, restrictions, exportFlow, selectedPages) }
            .map { Item(getString(it.titleId), context?.let { context -> ContextCompat.getDrawable(context, it.iconId) }, it) }
            .toMutableList()

        val activity = activity
        if (exportFlow != ExportFlow.SHARE || activity == null || !isAdded)
            return items

        val packageManager = activity.packageManager
        val contextualApps = App.values()
            .filter { project.format != null && ExportOptionsGetCache11(project.format)(it) && it.isInstalled(activity) }
            .map { Item(it.title, ContextCompat.getDrawable(activity, it.iconRes), packageName = it.packageName) }
        items.addAll(0, contextualApps)

        appFormats.clear()
        val activityList = mutableListOf<ResolveInfo>()
        val findApps = ExportOptionsGetCacheInlinedRunLambda1(activity, activity.packageName, activityList, this, contextualApps, items)
        val single = findApps(arrayOf(Format.JPG, Format.PNG), "image/*", false) +
            findApps(arrayOf(Format.PDF), Format.PDF.mimeType, false) +
            findApps(arrayOf(Format.MP4), Format.MP4.mimeType, false)
        single.forEach { info ->
            items += Item(info.loadLabel(packageManager).toString(), info.loadIcon(packageManager),
                packageName = info.activityInfo.packageName, activityName = info.activityInfo.name)
        }

        if (selectedPages.size > 1)
            findApps(arrayOf(Format.JPG, Format.PNG), "image/*", true).forEach { info ->
                items += Item(info.loadLabel(packageManager).toString(), info.loadIcon(packageManager),
                    packageName = info.activityInfo.packageName, activityName = info.activityInfo.name, multiple = true)
            }

        return items.distinctBy { listOf(it.action, it.packageName, it.activityName, it.multiple) }
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_element_action

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<Item> = OptionViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<Item> = OptionViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val item = items.getOrNull(position) ?: return
        if (selectedPages.isEmpty()) {
            showSnackbar(R.string.select_pages)
            return
        }
        // The export screen saves the project's name first, then sends the action back
        val host = activity
        if (host != null && item.action != null)
            Event("cmdExecuteAction", number = host.hashCode(), data = item.action).post(0L)
        else if (item.packageName != null)
            share(item)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdExecuteAction" -> if (event.number == hashCode()) (event.data as? MainAction)?.let { execute(it) }
            "cmdPagesSelected" -> if (event.number == hashCode()) {
                @Suppress("UNCHECKED_CAST")
                selectedPages = (event.data as? List<Int>)?.toMutableList() ?: mutableListOf()
                setItems(getCache())
            }
            "cmdUpdateProject" -> if (project == event.project) {
                project = event.project!!
                arguments?.putString("argProject", gson.toJson(project))
                setItems(getCache())
            }
            "cmdRestrictionsLoaded" -> if (event.delay == project.templateId) {
                restrictions = event.data as? JSONObject
                restrictions?.let { arguments?.putString("argRestrictions", it.toString()) }
                setItems(getCache())
            }
        }
    }

    /** Runs [action] on the pages picked */
    fun execute(action: MainAction) {
        val activity = activity ?: return
        exportFlow.trackExport(exportFlow.origin ?: "export")
        when (action) {
            MainAction.MORE_OPTIONS -> toolbarActivity?.let { host ->
                val options = DialogScreen.PROJECT_OPTIONS.create()
                options.withArguments("argProject" to gson.toJson(project))
                restrictions?.let { options.withArguments("argRestrictions" to it.toString()) }
                options.setCallerId(activity.hashCode().toLong())
                host.showDialogFragmentDefaults(options)
            }
            MainAction.SHARE_FILE -> showFormats(SHARE_WITH_CHOOSER, arrayOf(Format.JPG, Format.PNG, Format.PDF), multipleImagesAsZip = false)
            MainAction.ORDER_PRINT, MainAction.ORDER_PROFESSIONAL_PRINT -> startActivity(Intent(activity, OrderPrintActivity::class.java).putExtra("argProject", gson.toJson(project)))
            MainAction.DOWNLOAD_PRINT_PDF -> download(Format.PDF, true, false, false, false, null, false)
            MainAction.DOWNLOAD_PDF, MainAction.DOWNLOAD_AS_PDF -> download(Format.PDF, false, false, false, false, null, false)
            MainAction.SPLIT_PDF -> download(Format.PDF, false, false, true, false, null, false)
            MainAction.SHRINK_PDF -> download(Format.PDF, false, false, false, true, null, false)
            MainAction.DOWNLOAD_PAGES, MainAction.DOWNLOAD -> showFormats(null, arrayOf(Format.JPG, Format.PNG, Format.PDF, Format.DOC), multipleImagesAsZip = true)
            MainAction.CONVERT_TO_ZIP -> download(Format.JPG, false, false, false, false, null, true)
            MainAction.SCHEDULE_POST -> schedulePost()
            MainAction.SHARE_LINK -> toolbarActivity?.let { project.copyLinkToClipboard(it, true) }
            MainAction.DOWNLOAD_VIDEO, MainAction.DOWNLOAD_AS_MP4 -> download(Format.MP4, false, false, false, false, null, false)
            MainAction.SHARE_PAGE_IMAGE -> download(Format.PNG, false, false, false, false, SHARE_WITH_CHOOSER, false)
            MainAction.DOWNLOAD_AS_JPG, MainAction.CONVERT_TO_JPG -> download(Format.JPG, false, false, false, false, null, selectedPages.size > 1)
            MainAction.DOWNLOAD_AS_PNG, MainAction.CONVERT_TO_PNG -> download(Format.PNG, false, false, false, false, null, selectedPages.size > 1)
            MainAction.CONVERT_TO_PDF -> download(Format.PDF, false, false, false, false, null, false)
            MainAction.CONVERT_TO_DOC ->
                if (project.isRawPdf) confirmFullDownload(Format.DOC, false, false, false, false, null, false)
                else download(Format.DOC, false, false, false, false, null, false)
        }
    }

    /** Schedules the first page picked as a social post; scheduling is a paid feature */
    private fun schedulePost() {
        val activity = activity ?: return
        if (!canSchedule) {
            startActivity(Intent(activity, UnlockSchedulerActivity::class.java).putExtra("argReason", "Schedule post from export"))
            return
        }
        startActivity(
            Intent(activity, SchedulePostActivity::class.java)
                .putExtra("argProject", gson.toJson(project))
                .putExtra("index", selectedPages.minOrNull() ?: 0)
        )
    }

    /**
     * Shares to the app of [item]: in the size the app asks for when it has one ([DownloadProjectService.findPageSpec];
     * if the page has another size the user may resize it first, [ExportOptionsShare2]), in a
     * format it takes.
     */
    private fun share(item: Item) {
        val activity = activity ?: return
        val packageName = item.packageName ?: return
        val key = if (item.activityName != null) "$packageName/${item.activityName}" else null
        val supported = (key?.let { appFormats[it] } ?: listOf(Format.JPG, Format.PNG, Format.PDF)).distinct().toTypedArray()
        val firstPage = selectedPages.minOrNull() ?: 0
        val spec = DownloadProjectService.findPageSpec(packageName)
        val page = project.pages.getOrNull(firstPage)

        if (spec != null && page != null && !spec.matches(page))
            activity.alert(R.string.this_app_asks_for_another_page_size) {
                ExportOptionsShare2(this@ExportOptions, item, packageName, supported, spec, firstPage)(this)
            }.showWithContentDescriptions()
        else
            shareToApp(item.title ?: packageName, packageName, item.multiple, supported)
    }

    /** Shares the pages to the app [packageName] ([title]) in one of its [supportedFormats] */
    fun shareToApp(title: String, packageName: String, multiple: Boolean, supportedFormats: Array<Format>) {
        if (supportedFormats.size == 1)
            download(supportedFormats.first(), false, false, false, false, packageName, !multiple && supportedFormats.first().isImage && selectedPages.size > 1)
        else
            showFormats(packageName, supportedFormats, multipleImagesAsZip = !multiple)
    }

    /**
     * The sheet of the formats: one button per format the export takes ([supportedFormats]), with
     * the choices of quality, transparent background and smaller file ([ExportOptionsDownload2]).
     */
    fun showFormats(shareToPackage: String?, supportedFormats: Array<Format>, multipleImagesAsZip: Boolean) {
        val activity = activity ?: return
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(LayoutInflater.from(activity).inflate(R.layout.dialog_export_formats, null))

        val highQuality = Ref.BooleanRef()
        val transparent = Ref.BooleanRef()
        val shrink = Ref.BooleanRef()
        dialog.findViewById<CheckBox>(R.id.cbHighQuality)?.setOnCheckedChangeListener { _, checked -> highQuality.element = checked }
        dialog.findViewById<CheckBox>(R.id.cbTransparent)?.setOnCheckedChangeListener { _, checked -> transparent.element = checked }
        dialog.findViewById<CheckBox>(R.id.cbShrink)?.setOnCheckedChangeListener { _, checked -> shrink.element = checked }

        val buttonTextId = when {
            shareToPackage != null -> R.string.share_as_s
            exportFlow == ExportFlow.CONVERT -> R.string.convert_to_s
            else -> R.string.download_as_s
        }
        val configure = ExportOptionsDownload2(
            this, dialog, shareToPackage, supportedFormats, multipleImagesAsZip && selectedPages.size > 1,
            buttonTextId, highQuality, transparent, false, shrink
        )
        val shown = listOf(
            configure(R.id.bJpg, Format.JPG, R.id.vJpg),
            configure(R.id.bPng, Format.PNG, R.id.vPng),
            configure(R.id.bPdf, Format.PDF, R.id.vPdf),
            configure(R.id.bDoc, Format.DOC, R.id.vDoc),
            configure(R.id.bMp4, Format.MP4, R.id.vMp4)
        )
        if (shown.all { it == null })
            return

        dialog.show()
    }

    /** Asks before converting an imported PDF to a document ([ExportOptionsConfirmFullDownload1]) */
    fun confirmFullDownload(
        format: Format, highQuality: Boolean, transparentBackground: Boolean, split: Boolean, shrink: Boolean,
        shareToPackage: String?, multipleImagesAsZip: Boolean
    ) {
        val activity = activity ?: return
        activity.alert(R.string.converting_a_pdf_may_not_keep_its_layout) {
            ExportOptionsConfirmFullDownload1(
                this@ExportOptions, format, highQuality, transparentBackground, split, shrink, shareToPackage, multipleImagesAsZip
            )(this)
        }.showWithContentDescriptions()
    }

    /**
     * Downloads (or, with [shareToPackage], shares) the pages picked in [format] through the
     * download service, which notifies its progress and opens or shares the file.
     */
    fun download(
        format: Format, highQuality: Boolean, transparentBackground: Boolean, split: Boolean, shrink: Boolean,
        shareToPackage: String?, multipleImagesAsZip: Boolean
    ) {
        val activity = activity ?: return
        val pages = selectedPages.sorted().toIntArray()
        if (pages.isEmpty())
            return

        val quality = if (highQuality) format.highQuality else format.defaultQuality
        val intent = DownloadProjectService.downloadIntent(activity, project, format, quality, transparentBackground, pages)
        ExportOptionsDownload11(split, shrink, multipleImagesAsZip, shareToPackage?.takeIf { it != SHARE_WITH_CHOOSER })(intent)
        if (shareToPackage == SHARE_WITH_CHOOSER)
            intent.putExtra("share_to_package", "")
        activity.startServiceCompat(intent)

        // A PDF imported from outside is fetched again, so its state (its pages, what it may do) is current
        if (project.isPdf) {
            setProgressVisibility(View.VISIBLE)
            fetchProject(activity, project.encodedId, ExportOptionsDownload1(this))
        }

        onDownload()
    }

    /** Tells where the file will be, unless the user asked not to be told again */
    private fun onDownload() {
        val activity = activity ?: return
        if (prefs.getBoolean(HIDE_DOWNLOAD_INFO_KEY))
            return
        activity.checkBoxAlert(
            R.string.do_not_show_this_again, R.string.download, R.string.check_your_notifications_for_requested_download, false,
            { view -> ExportOptionsOnDownload1(this, view) }
        ) { checked -> prefs.put(HIDE_DOWNLOAD_INFO_KEY, checked) }
    }

    /** An action or an app: its icon and its name */
    inner class OptionViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        private val icon: ImageView = itemView.findViewById(R.id.ivActionImage)
        private val label: TextView = itemView.findViewById(R.id.tvActionText)

        override fun bind(position: Int, item: Item) {
            icon.setImageDrawable(item.icon)
            label.text = if (item.multiple) getString(R.string.s_several_images, item.title) else item.title
        }
    }

    companion object {
        /** Shares through the apps the system offers rather than one app */
        const val SHARE_WITH_CHOOSER = "*"

        /** The preference that hides the note shown when a download starts */
        const val HIDE_DOWNLOAD_INFO_KEY = "prefsKeyHideDownloadInfo"
    }
}
