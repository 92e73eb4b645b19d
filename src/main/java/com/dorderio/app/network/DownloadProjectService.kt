/*
 * Downloads a project's pages as a server-generated file, then exports, shares or saves it,
 * reporting progress through notifications. downloadIntent and the companion's extras helpers
 * build the request Intent. enqueue either queues the Intent or acts on a delayed share already
 * waiting for the same page. onHandleIntent posts the request form to the server and passes the
 * returned file URL to pingDownload, which waits for the file and sends it to PDF export, an
 * App.WATTPAD app or a plain download. The companion's pending fields and delaySharing are shared
 * by every instance; while any pending field is set, the notification overrides hide progress
 * instead of showing it.
 */
package com.dorderio.app.network

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.ShareInfo as SharePendingDownload
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Margins
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as canDownloadFreePdf
import com.dorderio.app.utilities.fixHttps
import com.dorderio.app.utilities.openInApp as openAppWithUrl
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.resizeDesign
import com.dorderio.app.utilities.showUpgradeAlert
import com.dorderio.app.utilities.convertToPixels as toPixels
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.startNotificationService
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.serialized as toJsonTyped
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import resources.getString as formattedString
import common.getBoolean as getFlag
import common.defaultPrefs as getPrefs
import common.putObject
import resources.getString as resourceString
import config.AppInfo as AppConfig
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ProjectPage
import logging.logException
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import java.util.UUID

class DownloadProjectService : FileDownloadService() {
    companion object {
        /**
         * Process-wide flag read by shouldRunForeground(); putShareExtras, downloadIntent and
         * onHandleIntent each overwrite it.
         */
        var delaySharing = false
        /**
         * Together with pendingPageId and pendingUri this marks a delayed share waiting for one
         * page; isIdle() is true only when all three are null.
         */
        var pendingProjectId: String? = null
        var pendingPageId: Long? = null
        /**
         * Notification uri of the waiting delayed share, recorded by buildStatusNotification while
         * the service is not idle.
         */
        var pendingUri: String? = null
        /**
         * Generated file URL kept when the App.WATTPAD branch of pingDownload finishes while its
         * delayed share is still pending; onHandleIntent clears it before each new server request.
         */
        var retryUrl: String? = null

        /**
         * True while downloads run in the foreground with their notification (see
         * shouldRunForeground()); false makes them finish as a delayed share in the background,
         * as when the user left their notification for another screen.
         */
        var active: Boolean
            get() = !delaySharing
            set(value) {
                delaySharing = !value
            }

        /**
         * True while the service runs a download; false drops the delayed share waiting for it
         * (see isIdle()), as when the file it was for has been removed.
         */
        var running: Boolean
            get() = DownloadProjectService::class.java.name in NotificationService.runningServices
            set(value) {
                // Only false has an effect: it clears the delayed-share state so isIdle() becomes
                // true, and it leaves retryUrl as it is.
                if (!value) {
                    delaySharing = false
                    pendingProjectId = null
                    pendingPageId = null
                    pendingUri = null
                }
            }

        /**
         * Sets the global delaySharing as a side effect, so it belongs on the Intent about to be
         * sent. Width and height extras, in pixels, are added only for packages that findPageSpec
         * knows, and onHandleIntent prefers them over the first page's own size.
         */
        fun Intent.putShareExtras(shareToPackage: String, showDelayedWhenSlow: Boolean): Intent {
            delaySharing = showDelayedWhenSlow
            var intent = putExtra("share_to_package", shareToPackage)
            intent = intent.putExtra("delay_sharing", showDelayedWhenSlow)
            val pageSpec = findPageSpec(shareToPackage)
            if (pageSpec != null) {
                intent.putExtra("width", toPixels(pageSpec.unit, pageSpec.width))
                intent.putExtra("height", toPixels(pageSpec.unit, pageSpec.height))
            }
            return intent
        }

        fun findPageSpec(packageName: String): PageSpec? {
            // Only the two App.WATTPAD package names yield a spec; any other package returns null
            // early from the when.
            val app = when (packageName) {
                App.WATTPAD.packageName, App.WATTPAD_BETA.packageName -> App.WATTPAD
                else -> return null
            }

            // Picks the first leaf format whose name contains the app's lowercase name and has a
            // unit. When none matches, each field falls back, giving PageSpec(512f, 800f, "px",
            // 0); pageId is also 0 when the matched id is not numeric.
            return Cache.leafFormats.firstOrNull { it.name.contains(app.nameLowerCase) && it.unit != null }.let { f ->
                PageSpec(
                    f?.width ?: 512f,
                    f?.height ?: 800f,
                    f?.unit ?: "px",
                    f?.id?.toLongOrNull() ?: 0L
                )
            }
        }

        fun downloadIntent(
            context: Context,
            project: Project,
            format: Format,
            quality: String,
            transparent: Boolean,
            pages: IntArray?
        ): Intent {
            // Resets the global flag so a plain download runs in the foreground unless
            // putShareExtras is applied afterwards.
            delaySharing = false
            // The project travels as a JSON string and the format as its ordinal; onHandleIntent
            // reads them back with ProjectTypeToken and Format.values().
            return context.intentFor<DownloadProjectService>(
                "project" to project.toJsonString(),
                "format" to format.ordinal,
                "quality" to quality,
                "transparent" to transparent,
                "pages" to pages
            )
        }

        /**
         * isAutoBleed defaults to true exactly when no bleed is given; onHandleIntent sends any
         * non-null bleed_type and then marks the request as bleed.
         */
        fun Intent.putBleedExtras(
            bleed: Margins? = null,
            slug: Margins? = null,
            isAutoBleed: Boolean = bleed == null
        ): Intent {
            return putExtra("bleed_type", if (isAutoBleed) "auto" else "manual")
                    .putExtra("bleed", bleed)
                    .putExtra("slug", slug)
        }
    }

    /**
     * A target page size plus the page id to resize into. matches converts both sizes to pixels
     * before comparing, so a spec in one unit can match a page in another.
     */
    class PageSpec(val width: Float, val height: Float, val unit: String, val pageId: Long) {
        fun matches(page: ProjectPage) =
            toPixels(unit, width) == toPixels(page.unit, page.width.toFloat()) &&
                    toPixels(unit, height) == toPixels(page.unit, page.height.toFloat())

        /**
         * Returns null without resizing when there is no activity.
         */
        fun openEditor(activity: Activity?, project: Project, index: Int): Unit? =
            activity?.resizeDesign(project, index, width, height, unit, pageId)
    }

    /**
     * Per-instance state set by onHandleIntent, and for sharing and pageCount also by enqueue when
     * it turns a delayed share into an active one; the status texts below read it.
     */
    var sharing = false
    var hasPrintOrder = false
    var pageCount = 0

    /**
     * A print order reports through its own events instead of failEvent and progressEvent, and
     * prefsKey below returns null for it instead of statusKey.
     */
    override val cancelStatusUri: String? get() = if (hasPrintOrder) "cmdPrintPdfDownloadFail" else failEvent

    override val statusUri: String? get() = if (hasPrintOrder) "cmdPrintPdfDownloadProgress" else progressEvent

    /**
     * Ten or more pages switch to the longer waiting message.
     */
    override val processingText: String get() =
        if (pageCount < 10) super.processingText else resourceString(R.string.this_will_take_several_minutes)

    /**
     * With sharing true and 12 pages the text is preparing_file, then the sharing-window sentence,
     * then a new line with the several-minutes warning.
     */
    override val defaultStatus: String get() = "${resourceString(R.string.preparing_file)} " +
            (if (sharing)
                resourceString(R.string.a_sharing_window_will_appear_soon)
            else
                resourceString(R.string.check_your_notifications_for_requested_download)) +
            if (pageCount < 10) ""
            else "\n" + resourceString(R.string.this_will_take_several_minutes)

    override val prefsKey: String? get() = if (hasPrintOrder) null else statusKey

    /**
     * Uris cancelled through takePendingUri(cancel = true); cancelUpload matches each one once.
     */
    val ignoredUris = mutableListOf<String>()

    /**
     * Removing from ignoredUris short-circuits: a uri found there reports cancelled and is
     * consumed without asking super, so a second check for the same uri goes to
     * super.cancelUpload.
     */
    override fun cancelUpload(uri: String): Boolean = ignoredUris.remove(uri) || super.cancelUpload(uri)

    override fun notifyWithText(
        schedule: Intent?,
        uri: String,
        message: String,
        ticker: String?,
        action: FileAction?,
        contentIntent: PendingIntent?,
        onBuilderCreated: (NotificationCompat.Builder.() -> Unit)?
    ) {
        // While a delayed share waits, text notifications are suppressed: the pending state is
        // cleared without cancelling, and the uri's notification is hidden.
        if (isIdle())
            super.notifyWithText(schedule, uri, message, ticker, action, contentIntent, onBuilderCreated)
        else {
            takePendingUri(cancel = false)
            hideNotification(uri, cancel = true)
        }
    }

    override fun buildStatusNotification(
        uri: String,
        text: String,
        status: Int,
        indeterminate: Boolean,
        ongoing: Boolean,
        autoCancel: Boolean,
        silent: Boolean,
        useBigText: Boolean,
        notificationBuilder: NotificationCompat.Builder
    ): NotificationCompat.Builder {
        // While a delayed share waits, remember its uri instead of showing progress
        if (!isIdle()) {
            // Records the uri that asks for a status when isPendingFor(uri) is false, and hides
            // its notification otherwise; super is not called on this path, so the builder is
            // returned as given.
            if (!isPendingFor(uri))
                pendingUri = uri
            else
                hideNotification(uri, cancel = true)
        } else {
            super.buildStatusNotification(
                uri, text, status, indeterminate, ongoing, autoCancel, silent, useBigText, notificationBuilder
            )
        }

        return notificationBuilder
    }

    override fun notifyStatus(
        uri: String,
        message: String,
        ticker: String?,
        action: FileAction?,
        contentIntent: PendingIntent?,
        ongoing: Boolean,
        autoCancel: Boolean,
        onBuilderCreated: (NotificationCompat.Builder.() -> Unit)?
    ) {
        // Same rule as notifyWithText, except that the pending state stays set.
        if (isIdle())
            super.notifyStatus(uri, message, ticker, action, contentIntent, ongoing, autoCancel, onBuilderCreated)
        else
            hideNotification(uri, cancel = true)
    }

    // True when no delayed share is waiting
    fun isIdle() = pendingProjectId == null && pendingPageId == null && pendingUri == null

    /**
     * Clears all three pending fields in either case. With cancel it switches queueing on, adds
     * the uri to ignoredUris so later cancelUpload checks see it as cancelled, hides the current
     * notification and returns null. Without cancel it returns the uri so the caller can keep
     * using that notification.
     */
    fun takePendingUri(cancel: Boolean): String? {
        val uri = pendingUri

        pendingProjectId = null
        pendingPageId = null
        pendingUri = null

        if (cancel) {
            setQueueing(true)

            if (uri != null)
                ignoredUris += uri

            hideCurrentNotification(cancel = true)
        }

        return if (cancel) null else uri
    }

    fun exportPdf(
        project: Project,
        url: String,
        name: String,
        format: ExportFormat,
        pages: IntArray,
        requestId: String,
        split: Boolean = false
    ) {
        // The download's own notification is hidden before PdfExportService takes over with the
        // same requestId.
        hideNotification(requestId, cancel = true)
        startNotificationService(
            PdfExportService.exportIntent(this, project, url, name, format, pages, requestId, split)
        )
    }

    /**
     * Delayed shares run without a foreground notification.
     */
    override fun shouldRunForeground() = !delaySharing

    override fun enqueue(schedule: Intent) {
        // Locks on the companion, as the App.WATTPAD branch of pingDownload does, so the pending
        // fields are read and changed together.
        synchronized(DownloadProjectService.Companion) {
            val project = schedule.extras?.getDeserialized("project", ProjectTypeToken())
            val pages = schedule.getIntArrayExtra("pages")

            if (project == null) {
                logException(Exception("No project set for download"))
                // With no project there is no uri to key the notification, so the Intent's
                // toString() is used.
                hideNotification(schedule.toString(), cancel = true)
            } else if (pages == null || pages.isEmpty()) {
                logException(Exception("No pages set for download"))
                hideNotification(schedule.toString(), cancel = true)
            } else if (
                pages.size == 1 &&
                pendingProjectId == project.encodedId &&
                pendingPageId == project.pages[pages.single()].id &&
                pendingUri != null
            ) {
                // Either cancel the pending request, convert it to an active download, or leave it as is
                when {
                    // cancel_delayed_sharing drops the waiting share and marks its uri as ignored.
                    schedule.getBooleanExtra("cancel_delayed_sharing", false) -> {
                        takePendingUri(cancel = true)
                    }
                    // Another delayed request for the same page keeps the share waiting and
                    // switches queueing off instead of adding a second job.
                    schedule.getBooleanExtra("delay_sharing", false) -> {
                        delaySharing = true
                        setQueueing(false)
                    }
                    else -> {
                        // A request to share now turns the waiting share into a visible one:
                        // sharing and pageCount set the texts, and progress resumes under the
                        // pending uri, which was checked non-null under this lock.
                        sharing = true
                        pageCount = pages.size

                        takePendingUri(cancel = false)!!.let { uri ->
                            notifyProgress(
                                uri,
                                project.title,
                                indeterminate = true,
                                enableCancellation = !project.isPdf || canDownloadFreePdf
                            )
                        }
                    }
                }
            } else {
                // Any other request, such as one for several pages or for another page, is queued
                // for onHandleIntent.
                intentQueue.offer(schedule)
            }
        }
    }

    override fun onHandleIntent(schedule: Intent) {
        val project = schedule.extras?.getDeserialized("project", ProjectTypeToken())
        val format = Format.values()[schedule.getIntExtra("format", -1)]
        val quality = schedule.getStringExtra("quality")!!
        val transparent = schedule.getBooleanExtra("transparent", false)
        val zip = schedule.getBooleanExtra("zip", false)
        val shrink = schedule.getBooleanExtra("shrink", false)
        val split = schedule.getBooleanExtra("split", false)
        val pages = schedule.getIntArrayExtra("pages")
        val width = schedule.getIntExtra("width", 0)
        val height = schedule.getIntExtra("height", 0)
        val bleedType = schedule.getStringExtra("bleed_type")
        val bleed = schedule.getSerializableExtra("bleed") as? Margins
        val slug = schedule.getSerializableExtra("slug") as? Margins
        val printOrder = schedule.extras?.getDeserialized("print_order", PrintOrderTypeToken())
        val shareToPackage = schedule.getStringExtra("share_to_package")
        val sharingDelayed = schedule.getBooleanExtra("delay_sharing", false)
        // Several JPG or PNG pages without an explicit zip still come back as one archive, so
        // is_zip is sent as y; for example, 3 PNG pages without zip give true, while 1 page gives
        // false.
        val isExpectingZipDownload = !zip && (pages?.size ?: 0) > 1 && (format == Format.JPG || format == Format.PNG)
        // The uri keys notifications, cancellation and the stored share. It is the print order's
        // request id, or else a string built from every request parameter, or else this service's
        // toString(). It is built before pages are sorted, so it follows the order the caller
        // gave.
        val uri = printOrder?.requestId ?: project?.let {
            "${it.encodedId}${format}$quality$transparent${pages?.joinToString()}$shrink$split${
                bleedType?.let { bleedType + bleed + slug }
            }"
        } ?: toString()

        // Sorting in place makes first() and last() the lowest and highest index for the range
        // check and for firstPage below.
        pages?.sort()

        // Global and instance state is set before the early returns, so even a dropped request
        // changes it.
        delaySharing = sharingDelayed
        sharing = shareToPackage != null
        hasPrintOrder = printOrder != null
        pageCount = pages?.size ?: 0

        // A delayed share goes ahead only for PDF or for exactly one page; any other is dropped
        // without a notification.
        if (sharingDelayed && format.downloadFormat != "pdf" && (pages?.size ?: 0) != 1) {
            return
        } else if (schedule.getBooleanExtra("cancel_delayed_sharing", false)) {
            takePendingUri(cancel = true)
            return
        } else if (project == null) {
            logException(Exception("No project set for download"))
            hideNotification(uri, cancel = true)
            return
        } else if (pages == null || pages.isEmpty()) {
            logException(Exception("No pages set for download"))
            hideNotification(uri, cancel = true)
            return
        }

        when {
            // An Intent with argUrlString and item is the copy built by the server callback below
            // and attached to the failure notification. Running it again skips the server request
            // and pings the known URL, using item as the request code and with retry on.
            schedule.hasExtra("argUrlString") -> {
                pingDownload(
                    schedule,
                    project,
                    format,
                    zip,
                    shrink,
                    split,
                    pages,
                    schedule.getStringExtra("argUrlString")!!,
                    shareToPackage,
                    sharingDelayed,
                    printOrder,
                    schedule.getStringExtra("item")!!,
                    true
                )
            }
            else -> {
                // Stores what to do with the file once it is downloaded, keyed by this uri.
                userPrefs.putObject(
                    "prefsKeyShareAfterDownload_$uri",
                    SharePendingDownload(
                        project,
                        pages.toList(),
                        shareToPackage,
                        format,
                        zip,
                        isExpectingZipDownload,
                        printOrder
                    )
                )

                val firstPage = project.pages[pages.first()]

                // Only a delayed share records its project and first page id, which enqueue
                // compares with later single-page requests.
                pendingProjectId = if (sharingDelayed) project.encodedId else null
                pendingPageId = if (sharingDelayed) firstPage.id else null
                retryUrl = null

                // Explicit width and height extras from putShareExtras win; 0 or a missing extra
                // falls back to the first sorted page's size in pixels.
                val pngWidth = if (width > 0) width else toPixels(firstPage.unit, firstPage.width.toFloat())
                val pngHeight = if (height > 0) height else toPixels(firstPage.unit, firstPage.height.toFloat())

                // A print order asks the server for CMYK and outlined fonts.
                val builder = FormBody.Builder()
                    .add("book_id", project.encodedId)
                    .add("forced_transparency", if (transparent) "y" else "n")
                    .add("bleed", if (bleedType != null) "y" else "n")
                    .add("cmyk", if (this.hasPrintOrder) "y" else "n")
                    .add("outline_fonts", if (this.hasPrintOrder) "y" else "n")
                    .add("is_zip", if (zip || isExpectingZipDownload) "y" else "n")
                    .add("format", format.downloadFormat)
                    .add("quality", quality)
                    .add("width", pngWidth.toString())
                    .add("height", pngHeight.toString())
                    .add("initial[unit]", firstPage.unit)
                    .add("has_library", if (!getPrefs().getFlag("prefsKeyLibraryUnlocked")) "n" else "y")
                    .add(
                        "design_ids",
                        pages.map { project.pages.getOrNull(it)?.id }.filterNotNull()
                            .toJsonTyped(object : TypeToken<List<Long>>() {})
                    )
                    .let {
                        // Pages are 0-based here and 1-based on the server. Sorted pages form one
                        // run when their count equals the span: [2,3,4] gives 3 == 4-2+1 and is
                        // sent as start_page 3, end_page 5, while [0,2] gives 2 != 3 and is sent
                        // as pages [1,3].
                        if (pages.size == pages.last() - pages.first() + 1)
                            it
                                .add("start_page", (pages.first() + 1).toString())
                                .add("end_page", (pages.last() + 1).toString())
                        else
                            it.add("pages", pages.map { page -> page + 1 }.toJsonTyped(object : TypeToken<List<Int>>() {}))
                    }
                    .let {
                        if (bleedType != null) it.add("bleed_type", bleedType) else it
                    }
                    .let {
                        if (bleed != null)
                            it.add("bleed_amount", bleed.toString()).add("bleed_unit", bleed.unit)
                        else it
                    }
                    .let {
                        if (slug != null)
                            it.add("slug_amount", slug.toString()).add("slug_unit", slug.unit)
                        else it
                    }

                // Progress shows under uri until the server answers; cancellation is offered
                // unless this is a PDF without download access.
                notifyProgress(
                    uri,
                    project.title,
                    indeterminate = true,
                    enableCancellation = !project.isPdf || canDownloadFreePdf
                )

                FirestarterK<JSONArray>(this, "submitorder/downloadfromeditor", builder.build()) { r ->
                    val urls = r.result

                    // If the uri was cancelled in the meantime, through ignoredUris or super, the
                    // response is ignored.
                    if (!cancelUpload(uri)) {
                        if (urls != null && urls.length() > 0) {
                            // Only the first returned URL is used.
                            val url = urls.getString(0).fixHttps()
                            pingDownload(Intent(schedule).putExtra("argUrlString", url).putExtra("item", uri),
                                project, format, zip, shrink, split, pages, url, shareToPackage, sharingDelayed,
                                printOrder, uri, false)
                            // pingDownload shows its own progress keyed by the file URL, so the
                            // uri's notification is hidden.
                            hideNotification(uri)
                        } else if (project.isPdf && r.status == 403 && !canDownloadFreePdf) {
                            // A 403 for a PDF without download access becomes an upgrade prompt;
                            // the PendingIntent request code and the item extra both come from the
                            // uri's notification id.
                            notifyWithText(null, uri,
                                resourceString(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads),
                                action = FileAction.UPGRADE,
                                contentIntent = PendingIntent.getActivity(this, NotificationService.notificationIdFor(uri),
                                    intentFor<UpgradeActivity>(
                                        "argReason" to "Download PDF",
                                        "item" to NotificationService.notificationIdFor(uri)
                                    ), getPendingIntentFlags())
                            )
                        } else {
                            // Passing schedule lets the failure notification run the original
                            // request again.
                            notifyWithText(schedule, uri, formattedString(R.string.failed_to_download_s, project.title))
                        }
                    }
                }
            }
        }
    }

    fun pingDownload(
        schedule: Intent,
        project: Project,
        format: Format,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        url: String,
        shareToPackage: String?,
        sharingDelayed: Boolean,
        printOrder: PrintOrder?,
        requestCode: String,
        retry: Boolean
    ) {
        // A delayed share cancelled before the URL arrived stops here.
        if (sharingDelayed && cancelUpload(requestCode))
            return

        val filename = url.substringAfterLast('/')

        // The waiting budget grows with page count: 3 pages give 3*10+80 = 110 minutes.
        val maxWaitTimeInMinutes = pages.size * 10 + 80

        val restrictFreeImports = project.isPdf && !canDownloadFreePdf

        notifyProgress(
            url,
            filename,
            indeterminate = true,
            enableCancellation = !restrictFreeImports
        )

        // A delayed share also stops pinging once its request is cancelled; otherwise the
        // service's own shouldKeepPinging is used unchanged.
        val keepPinging: NotificationService.(String) -> Boolean =
            if (sharingDelayed) {
                {
                    this@DownloadProjectService.shouldKeepPinging(this, it) &&
                            !this@DownloadProjectService.cancelUpload(requestCode)
                }
            } else this.shouldKeepPinging

        pingForLinkThatIsGenerating(
            url,
            this,
            maxWaitTimeInMinutes,
            keepPinging,
            { notifyProgress(url, resourceString(it), indeterminate = true, enableCancellation = !restrictFreeImports) }
        ) { success, isNetworkAvailable ->
            if (success) {
                // The prefsKeyFreePdfDownloads flag suppresses the upgrade alert after a
                // restricted download succeeds.
                if (restrictFreeImports && !getPrefs().getFlag("prefsKeyFreePdfDownloads"))
                    showUpgradeAlert()

                // Zipped downloads skip these branches. DOC, shrunk PDF and split PDF are
                // converted by PdfExportService from the generated file; shrink is checked before
                // split, so a shrunk split PDF goes to SMALL_PDF with split passed along.
                if (!zip && format == Format.DOC) {
                    exportPdf(project, url, filename, ExportFormat.DOC, pages, requestCode)
                } else if (!zip && format == Format.PDF && shrink) {
                    exportPdf(project, url, filename, ExportFormat.SMALL_PDF, pages, requestCode, split)
                } else if (!zip && format == Format.PDF && split) {
                    exportPdf(project, url, filename, ExportFormat.PDF, pages, requestCode, split)
                } else if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
                    synchronized(DownloadProjectService.Companion) {
                        // If the delayed share still waits for this request, the URL is kept in
                        // retryUrl. Only when nothing is pending is the status posted and the app
                        // opened; when a different uri is pending, neither happens.
                        if (pendingUri == requestCode || pendingUri == url) {
                            retryUrl = url
                        } else if (pendingUri == null) {
                            shareNotificationUri?.let { uri ->
                                uri.storeAndPostStatus(
                                    PdfImportStatus(
                                        uri,
                                        url,
                                        0,
                                        100,
                                        false,
                                        false,
                                        "${resourceString(R.string.processing)}\n$filename"
                                    )
                                )
                            }

                            openAppWithUrl(
                                if (shareToPackage == App.WATTPAD.packageName) App.WATTPAD else App.WATTPAD_BETA,
                                url
                            )
                        }
                        hideNotification(requestCode, cancel = true)
                    }
                } else {
                    // Every other case downloads the file under requestCode, with text chosen by
                    // sharing and a longer-wait note from 10 pages up.
                    downloadFile(
                        schedule,
                        url,
                        filename,
                        requestCode,
                        resourceString(
                            if (this.sharing) R.string.preparing_file
                            else R.string.downloading_file
                        ) + " " + resourceString(
                            if (this.sharing) R.string.a_sharing_window_will_appear_soon
                            else R.string.check_your_notifications_for_requested_download
                        ) + if (pageCount < 10) ""
                        else "\n" + resourceString(R.string.this_may_take_a_while)
                    )
                }

                // Once the file has been routed, the ping progress notification keyed by url is
                // hidden.
                hideNotification(url)
            } else {
                // Without network the text adds a connection hint; the contact action appears only
                // on a retry run, the argUrlString path, when the network is available.
                notifyWithText(
                    schedule,
                    url,
                    formattedString(R.string.failed_to_download_s, filename) +
                            if (isNetworkAvailable) "" else "\n" + resourceString(R.string.please_check_your_internet_connection_and_try_again),
                    action = if (retry && isNetworkAvailable) FileAction.CONTACT else null,
                    onBuilderCreated = {
                        if (retry && isNetworkAvailable) {
                            // A random UUID gives each contact PendingIntent its own request code,
                            // so an earlier one is not reused.
                            addAction(
                                R.drawable.ic_contact,
                                formattedString(R.string.contact_s, AppConfig.supportEmail),
                                PendingIntent.getActivity(
                                    this@DownloadProjectService,
                                    NotificationService.notificationIdFor(UUID.randomUUID().toString()),
                                    this@DownloadProjectService.intentFor<RedirectActivity>(
                                        "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                                        "item" to "download_timeout"
                                    ),
                                    getPendingIntentFlags()
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * These subclasses keep the generic type at runtime, so getDeserialized can rebuild Project
     * and PrintOrder from their JSON extras.
     */
    class ProjectTypeToken : TypeToken<Project>()

    class PrintOrderTypeToken : TypeToken<PrintOrder>()

}
