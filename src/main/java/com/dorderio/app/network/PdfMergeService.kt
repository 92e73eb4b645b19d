/*
 * Collects a downloadable PDF URL for each project passed in the intent and asks the PDF service
 * to merge them into one document. Raw PDF projects are checked against an existing server link,
 * and the others are rendered through the editor download endpoint and polled until ready. Each
 * result goes into a shared `urls` map, and the merge request is sent only once every project has
 * reported and none set the shared `failed` flag. After the request, a notification shows the
 * queue state, lists projects that failed to render, and can offer a retry or an upgrade.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import api.StringListTypeToken
import resources.getString as getStringFormat
import resources.getString as getStringResource
import common.getLong as readLong
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.notifyWithText as notifyMissingFile
import com.dorderio.app.network.notifyAction as notifyFailure
import com.dorderio.app.network.notifyWithStatus as notifyProcessing
import com.dorderio.app.network.shouldKeepPinging as pingState
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.busyServersMessage
import com.dorderio.app.utilities.toPixels as convertToPixels
import com.dorderio.app.utilities.getOneSignalId as getPlayerId
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.hasPdfOrPremiumAccess
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.core.util.addAction
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.optStringNullAt
import com.dorderio.core.util.serialized as toJsonTyped
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.ConfigLoader
import intents.ActivityStarter as IntentFactory
import logging.Logger2
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import analytics.Analytics
import config.AppInfo as AppInfoProvider
import java.io.File
import java.util.TreeMap

/**
 * The three command strings are handed to `FileDownloadService` unchanged; the notification and
 * finish helpers used below (`notifyStatus`, `finish`, `createPendingIntent`) come from that base
 * class.
 */
class PdfMergeService : FileDownloadService(
    "cmdPdfMergeProgress",
    "cmdPdfMergeSuccess",
    "cmdPdfMergeFail"
) {
    companion object {
        /**
         * Stores the project list as typed JSON under "PROJECTS", which `onHandleIntent` reads
         * back with the same `TypeToken`. A failure notification can also add a "URLS" extra so
         * that a retry skips rendering.
         */
        fun createIntent(context: Context, projects: List<Project>): Intent =
            IntentFactory.createIntent(
                context,
                PdfMergeService::class.java,
                arrayOf("PROJECTS" to projects.toJsonTyped(object : TypeToken<List<Project>>() {}))
            )
    }


    /**
     * Used as the progress label and reused as the title of the failure notification in `merge`.
     */
    override val processingText: String
        get() = getStringResource(R.string.merge_pdfs)


    /**
     * Drives the whole collection phase. It either reuses URLs passed in the intent or starts one
     * asynchronous lookup or render per project, each ending in `setDone`.
     */
    override fun onHandleIntent(intent: Intent) {
        val projects: List<Project>? = intent.extras?.getDeserialized("PROJECTS", object : TypeToken<List<Project>>() {})
        if (projects.isNullOrEmpty()) {
            // A null or empty project list ends the service right away, keyed by the intent's
            // string form.
            finish(intent.toString(), true)
        } else {
            // Set by any path that has already shown its own error notification. Once true,
            // `setDone` never calls `merge`, so the whole job stops without a second error.
            var failed = false
            val prefs = getPrefs()
            val urls = mutableMapOf<Project, String>()

            // A local extension that records one project's URL. An empty string means the project
            // is left out of the merge. Because it captures `urls` and `failed`, whichever
            // callback finishes last is the one that triggers `merge`.
            fun Project.setDone(url: String) {
                urls[this] = url

                // Callbacks can finish in any order, so the `TreeMap` re-sorts the entries by each
                // project's index in `projects`. For example, if project C reports before A and B,
                // the merged order is still A, B, C.
                if (urls.size == projects.size && !failed) {
                    // Merge in the original order of the projects
                    merge(TreeMap<Project, String>(Comparator { p1, p2 ->
                        projects.indexOf(p1).compareTo(projects.indexOf(p2))
                    }).apply { putAll(urls) })
                }
            }

            // Only present when a failed merge is retried from its notification. The list lines up
            // by index with `projects`.
            val renderedUrls: List<String>? = intent.extras?.getDeserialized("URLS", object : TypeToken<List<String>>() {})
            if (renderedUrls != null) {
                // Projects which failed to render are present in the map with an empty url value
                for ((i, p) in projects.withIndex())
                    urls[p] = renderedUrls.getOrNull(i).orEmpty()
            }

            Logger2.d("Merge ${projects.joinToString { hideUrl(it.encodedId) }}")

            notifyStatus(projects.toString(), getStringFormat(R.string.d_selected, projects.size), indeterminate = true, onlyAlertOnce = true)

            // If "URLS" filled the map, every project already has an entry, so rendering is
            // skipped and `merge` runs at once on the insertion-ordered map.
            if (urls.size < projects.size)
                projects.forEach { project ->
                    if (project.isRawPdf) {
                        // Checks whether a link already exists for the raw PDF's `displayUrl`. The
                        // callback's boolean result is true only in the branch that starts an
                        // asynchronous `fetchProject`.
                        pingForExistingLink(project.displayUrl, this, reason = "PDF merge") { _, code ->
                            val reuploadPrefsKey = "prefsKeyLastReuploadForUrl_${project.displayUrl}"
                            // The re-upload key is per URL, so the throttle at the 403 branch
                            // applies to each file separately.
                            val file = File(project.path)
                            when (code) {
                                200 -> when {
                                    // The link exists but the local file is missing, so the
                                    // project is fetched first. Only a successful fetch lets the
                                    // project count as done with its `displayUrl`.
                                    !file.exists() -> {
                                        Logger2.fetchProject(this, project) { fetched ->
                                            if (fetched == null) {
                                                failed = true

                                                notifyMissingFile(
                                                    intent,
                                                    projects.toString(),
                                                    getStringResource(R.string.to_fix_this_please_download_a_copy_from_the_server),
                                                    R.string.the_selected_file_seems_to_be_missing
                                                )
                                            } else {
                                                project.setDone(project.displayUrl)
                                            }
                                        }
                                        true
                                    }
                                    else -> {
                                        project.setDone(project.displayUrl)
                                        false
                                    }
                                }
                                // On 403 the server link cannot be used. A missing local file and
                                // a recent re-upload both stop the whole merge with their own
                                // notification.
                                403 -> {
                                    when {
                                        !file.exists() -> {
                                            failed = true
                                            notifyMissingFile(
                                                null,
                                                projects.toString(),
                                                getStringResource(R.string.please_upload_the_file_again),
                                                R.string.the_selected_file_seems_to_be_missing,
                                                FileAction.UPLOAD_AGAIN
                                            )
                                        }
                                        // If this URL was re-uploaded less than `contactThreshold`
                                        // milliseconds ago, the user is asked to contact support
                                        // instead of triggering another upload.
                                        System.currentTimeMillis() - getPrefs().readLong(reuploadPrefsKey) < ConfigLoader.contactThreshold -> {
                                            failed = true
                                            notifyFailure(
                                                null,
                                                projects.toString(),
                                                getStringFormat(R.string.something_went_wrong_please_contact_s, AppInfoProvider.supportContact),
                                                action = FileAction.CONTACT
                                            )
                                        }
                                        else -> {
                                            // The re-upload starts, but the project still counts
                                            // as done with an empty URL. It is therefore left out
                                            // of this merge rather than blocking it.
                                            Logger2.reupload(this, file, project.password)
                                            project.setDone("")
                                        }
                                    }
                                    false
                                }
                                else -> {
                                    // Any other status code drops this project from the merge
                                    // while the others continue.
                                    project.setDone("")
                                    false
                                }
                            }
                        }
                    } else {
                        // Only the first page's size is sent, converted to pixels from that page's
                        // unit. Inside `pages.run`, `size` is the page count, so the whole range
                        // from 1 to the last page is rendered.
                        project.pages.first().let { page ->
                            val pageW = page.unit.convertToPixels(page.width.toFloat())
                            val pageH = page.unit.convertToPixels(page.height.toFloat())

                            project.pages.run {
                                val format = Format.PDF

                                val form = FormBody.Builder()
                                    .add("book_id", project.encodedId)
                                    .add("forced_transparency", "n")
                                    .add("bleed", "n")
                                    .add("is_zip", "n")
                                    .add("format", format.downloadFormat)
                                    .add("start_page", "1")
                                    .add("end_page", "$size")
                                    .add("quality", format.defaultQuality)
                                    .add("width", "$pageW")
                                    .add("height", "$pageH")
                                    .add("initial[unit]", page.unit)
                                    .build()

                                FirestarterK(
                                    this@PdfMergeService,
                                    "submitorder/downloadfromeditor",
                                    form,
                                    showErrors = false,
                                    then = {
                                        val url = ((it.result as JSONArray?)?.optStringNullAt(0))

                                        if (url != null)
                                            url.pingForLinkThatIsGenerating(
                                                this@PdfMergeService,
                                                project.pages.size * 10 + 80,
                                                pingState,
                                                { resId ->
                                                    notifyStatus(
                                                        url,
                                                        getStringResource(resId),
                                                        indeterminate = true,
                                                        onlyAlertOnce = true
                                                    )
                                                }
                                            ) { success, _ ->
                                                project.setDone(if (success) url else "")
                                            }
                                        else
                                            project.setDone("")
                                    }
                                )
                            }
                        }
                    }
                }
            else
                merge(urls)
        }
    }

    /**
     * Sends the merge request for every non-empty URL in the map's iteration order. That order is
     * project order both for the `TreeMap` from `setDone` and for the insertion-ordered map from
     * the retry path.
     */
    fun merge(
        urls: Map<Project, String>
    ) {
        // The first non-empty url in project order is used as the notification key for the rest
        // of the merge. If every project failed, the project list itself is used as the key.
        val sourceUrl = urls.values.firstOrNull { it.isNotEmpty() } ?: urls.keys.toString()

        // `user_type` follows the same access check that later decides whether the upgrade action
        // is shown.
        val form = FormBody.Builder()
            .add("token", getUserToken())
            .add("hash", getUserHash())
            .add("user_id", com.dorderio.app.utilities.getUserId())
            .add("environment", ConfigLoader.environment)
            .add("user_type", if (hasPdfOrPremiumAccess()) "premium" else "free")
            .add("push", "y")

        // `player_id` is added only when an ID is available; otherwise the field is omitted.
        getPlayerId()?.let { form.add("player_id", it) }

        // Projects with an empty URL are skipped here, so the merged PDF contains only the
        // projects that succeeded.
        urls.values.filter { it.isNotEmpty() }.forEach {
            form.add("pdf_list[]", it)
        }

        // The tracked amount counts every project in the map, including ones that produced no URL.
        Analytics.track("Merge PDFs", mapOf(Pair("amount", urls.size.toString())))

        notifyStatus(
            sourceUrl,
            getStringFormat(R.string.d_selected, urls.size),
            indeterminate = true
        )

        FirestarterK(
            this,
            "mergepdfs",
            form.build(),
            ConfigLoader.pdfServiceUrl,
            true,
            then = {
                if (it.result != null) {
                    // When the result is not a `JSONObject`, the queue size defaults to 0 for the
                    // busy-servers message.
                    val queueSize = (it.result as? JSONObject)?.optInt("queue_size") ?: 0

                    // Built only for users without PDF or premium access. It uses the notification
                    // ID of `sourceUrl` as its request code and passes the same ID as "item".
                    val upgradeIntent = if (hasPdfOrPremiumAccess()) null else PendingIntent.getActivity(
                        this,
                        NotificationService.notificationIdFor(sourceUrl),
                        IntentFactory.createIntent(
                            this,
                            UpgradeActivity::class.java,
                            arrayOf(
                                "argReason" to "Convert faster",
                                "item" to NotificationService.notificationIdFor(sourceUrl)
                            )
                        ),
                        getPendingIntentFlags()
                    )

                    notifyProcessing(
                        sourceUrl,
                        busyServersMessage(queueSize),
                        getStringResource(R.string.merge_pdfs),
                        builder = { notification ->
                            val projectsWithoutUrlsMissingCompletely = urls.filter { it.value.isEmpty() }.keys.toList()

                            if (projectsWithoutUrlsMissingCompletely.isNotEmpty()) {
                                notification.setStyle(
                                    NotificationCompat.BigTextStyle()
                                        .setBigContentTitle(busyServersMessage(queueSize))
                                        .bigText(projectsWithoutUrlsMissingCompletely.joinToString("\n") { project ->
                                            getStringFormat(R.string.failed_to_process_s, project.title)
                                        })
                                )

                                // Offers a new merge of just the failed projects, and only when
                                // there are at least two of them, since merging one file alone is
                                // not offered.
                                if (projectsWithoutUrlsMissingCompletely.size > 1)
                                    notification.addAction(
                                        R.drawable.ic_call_merge_24dp, R.string.merge_pdfs,
                                        createPendingIntent(
                                            projectsWithoutUrlsMissingCompletely.toString(),
                                            createIntent(this, projectsWithoutUrlsMissingCompletely)
                                        )
                                    )
                            }

                            if (upgradeIntent != null)
                                notification.addAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                        }
                    )
                } else {
                    // The retry intent carries the projects and their URLs in the same iteration
                    // order. On retry, `onHandleIntent` refills the map by index and calls `merge`
                    // directly without rendering again.
                    notifyFailure(
                        createIntent(this, urls.keys.toList())
                            .putExtra("URLS", urls.values.toJsonTyped(StringListTypeToken())),
                        sourceUrl,
                        getStringFormat(R.string.failed_to_process_s, "PDF"),
                        processingText
                    )
                }
            }
        )
    }

}
