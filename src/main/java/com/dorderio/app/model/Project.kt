/*
 * Models a design, either one the server holds and Gson reads from its JSON, or a raw PDF known
 * only by a local path or URL, together with the actions run on it. Gson fills server designs, and
 * the companion's create fills raw PDFs from userPrefs keys; getters on string and list fields
 * replace the nulls Gson can leave in non-null fields, which is why the file suppresses
 * senseless-comparison warnings. Page-image readiness runs through the shared pingingUrls map:
 * pingAndNotify marks a URL, polls it on a background thread and sends an Event when the image is
 * ready or the wait gives up, and cancelPingAndNotify clears marks so a pending wait stops early.
 * Deletion starts from deleteProject's dialog, whose buttons call the server routes and then drop
 * the design from the caches. The companion also builds raw PDF projects and keeps the editor's
 * single dynamic shortcut pointing at the last edited design.
 */
@file:Suppress("SENSELESS_COMPARISON")

package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import resources.getString as getStr
import resources.appContext
import common.getBoolean as readBoolean
import common.getLong as readLong
import common.getObject as readObject
import common.getString as readString
import common.remove as removeKey
import common.put as writeBoolean
import common.put as writeString
import f0.decodeUri as dec
import crypto.encrypt as enc
import com.dorderio.core.util.isUrl
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.activeCompanyIdString as companyId
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.filterObjects
import com.dorderio.app.utilities.hasActiveFreeTrial
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.hasSharingRestrictions
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.pingUntilReady
import com.dorderio.app.utilities.fetchUserDetails as refreshUserDetails
import com.dorderio.app.utilities.removeStoredPdf
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.toastUnexpectedError as showGenericError
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toRequestBody as toJsonRequestBody
import com.dorderio.app.utilities.toastUnexpectedError as toastError
import com.dorderio.app.utilities.urlToThumb
import com.dorderio.app.utilities.userId as userHandle
import com.dorderio.app.model.numericUserId as userId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.launchService
import com.dorderio.core.util.showWithKeys
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.deserialize as toObject
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import config.ConfigLoader as Servers
import com.dorderio.app.model.AdItem
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.TeamPermission
import com.dorderio.app.model.deleteAndNotify as removeProjectFromCache
import com.dorderio.app.model.updateProjectInCachesWithDefaults as updateProjectInCache
import helpers.copyToClipboard
import logging.logDebug
import logging.logException
import logging.logException as logThrowable
import logging.logWarning
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import config.ConfigLoader as Buckets
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements ListItem, overriding folderId, cache, cachedIndex and title so a design can sit in
 * the shared lists.
 */
class Project : ListItem {
    /**
     * The numeric id is used by the permission routes (formatted with %d); the other design routes
     * take encodedId instead.
     */
    @SerializedName("id")                           val id: Long = 0L
    @SerializedName("description")                  var description: String = ""
        get() {
            // Gson may leave non-null fields null
            if (field == null) field = ""
            return field
        }
    /**
     * Server designs are identified by encodedId in equals and hashCode, and most API routes take
     * it. For raw PDFs, create sets it to the URL, or to the path when there is no URL.
     */
    @SerializedName("encoded_id")                   var encodedId: String = ""
        get() {
            if (field == null) field = ""
            return field
        }
    @SerializedName("folder")                       override var folderId: Long = 0L
    /**
     * findFormatName returns this name as it is whenever it is non-null, without looking at the
     * pages.
     */
    @SerializedName("format")                       var format: String? = null
    /**
     * Transient, so Gson neither writes nor reads the list-cache state kept in these two fields.
     */
    @Transient                                      override var cache: AdItem? = null
    @Transient                                      override var cachedIndex: Int? = null
    /**
     * findFormat tries this first. For raw PDFs, create reads it from prefs.
     */
    @SerializedName("project_format")               var projectFormat: CachedAccount? = null
    /**
     * A null value counts as created by the current user (see isCreatedByCurrentUser).
     */
    @SerializedName("created_by_id")                private val createdById: Long? = null
    /**
     * Compared against System.currentTimeMillis() / 1000, so it holds seconds. A value of 0 or
     * less is treated as old enough to request image generation.
     */
    @SerializedName("created_at")                   private val createdAt: Long = 0L
    @SerializedName("updated_at")                   val updatedAt: Long = 0L
    /**
     * A dot-separated name. getPageImageUrl uses its last part to pick the URL format.
     */
    @SerializedName("master_bucket")                var masterBucket: String = ""
        get() {
            if (field == null) field = ""
            return field
        }
    /**
     * The value -1 means the design has no template; hasTemplateId and isBusinessTemplate test for
     * it.
     */
    @SerializedName("template")                     var templateId: Long = -1L
    @SerializedName("pages")                        var pages: MutableList<ProjectPage> = ArrayList()
        get() {
            if (field == null) field = ArrayList()
            return field
        }
        /**
         * Only loadPdf replaces the whole list from inside the class. Other code changes the
         * list's contents.
         */
        private set
    @SerializedName("name")                         override var title: String = ""
        get() {
            if (field == null) field = ""
            return field
        }
    /**
     * Empty until the server hands out a link. displayUrl prefers this value, and
     * copyLinkToClipboard fills it in.
     */
    @SerializedName("viewer_url")                   var viewerUrl: String = ""
    @SerializedName("permissions")                  var permissions: MutableList<TeamPermission>? = null
    @SerializedName("apply_animation_all_pages")    var applyAnimationAllPages = false
    @SerializedName("apply_duration_all_pages")     var applyDurationAllPages = false
    @SerializedName("is_public")                    var isPublic = false
    @SerializedName("is_sharable")                  private var isSharable = false
    @SerializedName("is_team_shared")               var isTeamShared = false
    @SerializedName("is_printable")                 var isPrintable: Boolean? = null
    /**
     * These four flags are nullable so that a flag missing from the JSON stays null. hasIssues
     * counts only an explicit true.
     */
    @SerializedName("has_missing_fonts")            private var hasMissingFonts: Boolean? = null
    @SerializedName("has_missing_format")           private var hasMissingFormat: Boolean? = null
    @SerializedName("is_being_processed")           private var isBeingProcessed: Boolean? = null
    @SerializedName("is_broken")                    private var isBroken: Boolean? = null
    @SerializedName("is_pdf")                       var isPdf: Boolean = false
    @SerializedName("is_template")                  var isTemplate: Boolean = false
    /** Listed among the designs of the company rather than the user's own. */
    @SerializedName("is_company_project")           var isCompanyProject: Boolean = false

    /**
     * Kept by name so Gson writes and reads these fields under their own names when the project
     * travels as JSON between screens. rawPdf is set only by create.
     */
    @KeepName var rawPdf: Boolean = false
    @KeepName var path: String = ""
        get() {
            if (field == null) field = ""
            return field
        }
    @KeepName var originalPath: String? = null
    /**
     * create fills this from prefs, passing the stored value through dec.
     */
    @KeepName var password: String = ""
        get() {
            if (field == null) field = ""
            return field
        }
    /**
     * These two flags choose which of deleteProject's dialogs a creator sees.
     */
    @KeepName private var otherAdmins: Boolean = false
    @KeepName private var warnOfNonApprovedAdmins: Boolean = false
    /**
     * Feeds noImageCache, which keeps the page images out of the image caches.
     */
    @KeepName var mustReload: Boolean = false
    /**
     * hasPdfSettings needs both bleed and slug, together with a format.
     */
    @KeepName var bleed: RectF? = null
    @KeepName var slug: RectF? = null

    /**
     * Two projects are equal when they are the same object, when they share encodedId, or when
     * both are raw PDFs with the same path. For example, two raw PDFs opened from different URLs
     * whose file is at the same path compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || encodedId == (other as? Project)?.encodedId ||
                (rawPdf && (other as? Project)?.rawPdf == true && path == (other as? Project)?.path)
    }
    /**
     * Raw PDFs hash by path and server designs by encodedId, matching the identity each kind uses
     * in equals.
     */
    override fun hashCode() = if (rawPdf) path.hashCode() else encodedId.hashCode()

    /**
     * Resolved in order: the viewer link if the server gave one, then the raw PDF's URL or path,
     * then the default viewer URL.
     */
    val displayUrl get() = if (viewerUrl.isNotEmpty()) viewerUrl else if (rawPdf) encodedId else defaultUrl
    val defaultUrl
        get() = if (rawPdf) "" else
            (if (isBusinessAccount) Servers.businessUrl else Servers.websiteUrl).replace("//", "//viewer.") + encodedId
    /**
     * Null when there are no pages.
     */
    val coverUrl get() = pages.firstOrNull()?.getAttribute("/877/")

    /**
     * With no first page coverUrl is also null, so in that case the result is null.
     */
    fun getPageAttribute(path: String): String? {
        val firstPage = pages.firstOrNull()
        return if (firstPage != null) firstPage.getAttribute(path) else coverUrl?.urlToThumb(path)
    }

    val pageCount get() = pages.size

    /**
     * A subscription lets any design be edited. A free trial covers only designs that are PDFs.
     */
    val canEditPdf get() = hasActiveSubscription || (isPdf && hasActiveFreeTrial)
    /**
     * userId is numericUserId, which is 0 while nobody is signed in. That never equals a real
     * creator id, so a design with a creator then counts as someone else's.
     */
    val isCreatedByCurrentUser get() = createdById?.let { it == userId } ?: true

    val isBusinessTemplate get() = isBusinessAccount && templateId != -1L
    val isPrivate get() = !isPublic && !isTeamShared
    /**
     * Sharing needs the server's flag, a creator who is the current user, and a design that is not
     * a raw PDF. An admin of the company is exempt from the account's sharing restrictions.
     */
    val canShare get() = isSharable && (!hasSharingRestrictions || isCompanyAdmin) && !rawPdf && isCreatedByCurrentUser
    val hasIssues
        get() = isBroken == true || isBeingProcessed == true || hasMissingFormat == true || hasMissingFonts == true
    val isRemote get() = !rawPdf

    /**
     * Stored in userPrefs under a key per encodedId, so the flag outlives this object. It always
     * reads false for raw PDFs. Writing false removes the key instead of storing false.
     */
    var isCreatedWithoutOpening: Boolean
        get() = !rawPdf && userPrefs.readBoolean("userPrefsKeyProjectCreatedWithoutOpening_$encodedId")
        set(value) {
            if (value) userPrefs.writeBoolean("userPrefsKeyProjectCreatedWithoutOpening_$encodedId", value)
            else userPrefs.removeKey("userPrefsKeyProjectCreatedWithoutOpening_$encodedId")
        }

    /**
     * Without projectFormat, the pages are walked from last to first and the first page format
     * that names one of Cache.leafFormats wins. For pages [A with "x", B with "y"] where only "y"
     * is a leaf format, B is checked first and "y"'s format is returned.
     */
    fun findFormat() = projectFormat ?: pages.asReversed().firstNotNullOfOrNull { pageData ->
        val pageFormat = pageData.getFormat(this, includeDefaults = true)
        Cache.leafFormats.firstOrNull { it.name == pageFormat }
    }

    /**
     * Only when format is null: walks the pages from last to first and returns the first name also
     * found in Cache.formats. If none matches, formatName ends up as the format of the first page,
     * which may be null. For pages [P1 "a4", P2 "odd"] with neither known, the result is "a4".
     */
    fun findFormatName(): String? {
        var formatName = format
        if (formatName == null) {
            for (pageData in pages.asReversed()) {
                val pageFormat = pageData.getFormat(this, includeDefaults = true)
                formatName = pageFormat
                if (pageFormat != null && Cache.formats.any { it.name == pageFormat }) return pageFormat
            }
        }
        return formatName
    }

    /**
     * findFormat can scan every page, so this getter costs more than a field read.
     */
    val hasPdfSettings: Boolean get() = findFormat() != null && bleed != null && slug != null
    val hasTemplateId: Boolean get() = templateId != -1L
    val hasPageImages: Boolean get() = pages.any { it.imageData != null || it.imagePath != null }

    /**
     * The last non-empty dot part of masterBucket selects the format from Buckets.urlFormats, and
     * masterBucket is put into that format. Then "/877/", encodedId, the page number passed
     * through enc, and ".jpg" are appended. For "a.b." the key is "b". When masterBucket is empty
     * every part is dropped, and last() throws NoSuchElementException.
     */
    fun getPageImageUrl(page: Long): String {
        val bucketParts = masterBucket.split('.').dropLastWhile { it.isEmpty() }
        return String.format(Buckets.urlFormats.getValue(bucketParts.last()), masterBucket) +
                "/877/" + encodedId + "/" + page.toString().enc() + ".jpg"
    }

    /**
     * Sends the request for the given page and ignores its result. The pings below then notice
     * when the image exists.
     */
    fun generateJpegOnTheFly(context: Context?, page: Int) {
        FirestarterK<Any>(context, "design/generatejpegonthefly/$encodedId/$page") { }
    }

    /**
     * createdAt is in seconds. For createdAt = now − 240 s and mins = 3, diff is 240, giving 4
     * minutes, so the result is true. A non-positive createdAt counts as older.
     */
    fun isOlderThan(createdAt: Long, mins: Float): Boolean {
        if (createdAt > 0L) {
            val diff = (System.currentTimeMillis() / 1000 - createdAt).toFloat()
            logDebug("diff: $diff")
            val diffInMins = diff / 60
            logDebug("diff in mins: $diffInMins")
            return diffInMins > mins
        }
        return true
    }

    /**
     * Blocks the calling thread, so it runs inside pingAndNotify's doAsync. Each cycle below
     * PING_CYCLES pings once, and on failure sleeps 5 s and recurses. Cycles 1–9 make at most 9
     * pings and about 45 s of sleep; cycle 10 returns false. It returns true as soon as a ping
     * succeeds.
     */
    fun Context.waitForImageReady(projectPage: ProjectPage, url: String, page: Int, cycle: Int): Boolean {
        // Checked on every cycle, so cancelPingAndNotify removing the entry ends the wait at the
        // next cycle with false.
        if (pingingUrls[url] != true) return false
        logDebug("Check cycle: $cycle, image: $url")

        var ready = true
        if (cycle < PING_CYCLES) {
            // On the third cycle, a page older than three minutes gets one more generation
            // request.
            if (cycle == 3 && isOlderThan(projectPage.createdAt, 3f)) generateJpegOnTheFly(this, page)
            if (!url.ping()) {
                SystemClock.sleep(PING_CYCLE_DURATION_MS)
                ready = waitForImageReady(projectPage, url, page, cycle + 1)
            }
        } else
            ready = false
        return ready
    }

    /**
     * page is 1-based, and projectPage defaults to the page at that position. The first branch
     * waits for a known page's URL. The second handles page 1 when no page object is available,
     * using the cover URL or the first page's URL.
     */
    fun pingAndNotify(context: Context, page: Int = 1, projectPage: ProjectPage? = pages.getOrNull(page - 1)) {
        if (projectPage != null) {
            val url = projectPage.url
            // Only one wait runs per URL. A URL already marked true is left to the task already
            // watching it.
            if (pingingUrls[url] != true) {
                logDebug("ABOUT TO PING FOR MISSING IMAGE $url")
                // A page older than two minutes, or a design created without opening, has no image
                // coming on its own, so generation is requested before waiting.
                if (isOlderThan(projectPage.createdAt, 2f) || isCreatedWithoutOpening) generateJpegOnTheFly(context, page)

                // Released once the background task has picked it up
                pingingUrls[url] = true
                var pingContext: Context? = context
                doAsync {
                    val taskContext = pingContext!!
                    pingContext = null
                    // On success the entry stays true, so later calls for the same URL return
                    // early. On failure, remove() returns true only if the mark was still there. A
                    // cancelled wait therefore sends no event.
                    if (taskContext.waitForImageReady(projectPage, url, page, 1)) {
                        uiThread {
                            logDebug("IMAGE IS NOW READY AFTER PING $url")
                            // Listeners match the event by projectId and pageId. The flag tells
                            // them whether the image arrived.
                            Event("cmdOnTheFlyJpegIsNowThere", projectPage.projectId, flag = true, pageId = projectPage.id).send(0L)
                        }
                    } else if (pingingUrls.remove(url) == true) {
                        uiThread {
                            Event("cmdOnTheFlyJpegIsNowThere", projectPage.projectId, flag = false, pageId = projectPage.id).send(0L)
                        }
                    }
                }
            }
        } else if (page == 1) {
            var imageUrl = coverUrl
            // The text "null" is treated the same as a missing cover URL.
            if (imageUrl != null && imageUrl != "null") {
                if (pingingUrls[imageUrl] == true) return
            } else {
                imageUrl = pages.firstOrNull()?.url
                if (imageUrl != null) {
                    if (pingingUrls[imageUrl] == true) return
                    generateJpegOnTheFly(context, 1)
                }
            }
            logDebug("ABOUT TO PING FOR MISSING IMAGE $imageUrl")
            // A design created without opening always gets a generation request here. Otherwise
            // the request is sent only when createdAt is unknown, or when more than three minutes
            // have passed (for example 200 s is 3.33 minutes, so it is sent).
            if (!isCreatedWithoutOpening) {
                val olderThanThreeMinutes = if (createdAt > 0L) {
                    val diff = (System.currentTimeMillis() / 1000 - createdAt).toFloat()
                    logDebug("diff: $diff")
                    val diffInMins = diff / 60
                    logDebug("diff in mis: $diffInMins")
                    diffInMins > 3f
                } else
                    true
                if (olderThanThreeMinutes) generateJpegOnTheFly(context, 1)
            } else
                generateJpegOnTheFly(context, 1)

            // Unlike the first branch, the URL is marked inside the background task, so two quick
            // calls can both pass the checks above.
            doAsync {
                val url = imageUrl
                if (url != null) pingingUrls[url] = true
                if (url == null) {
                    logWarning(Exception("Can't get the url to ping for project: $encodedId"))
                } else if (pingUntilReady(url, 1, 5f, System.currentTimeMillis()) == true) {
                    uiThread {
                        logDebug("IMAGE IS NOW READY $url")
                        // This event carries encodedId and the first page's id, because there is
                        // no ProjectPage to take them from.
                        Event("cmdOnTheFlyJpegIsNowThere", encodedId, flag = true, pageId = pages.firstOrNull()?.id).send(0L)
                    }
                } else if (pingingUrls.remove(url) == true) {
                    uiThread {
                        Event("cmdOnTheFlyJpegIsNowThere", encodedId, flag = false, pageId = pages.firstOrNull()?.id).send(0L)
                    }
                }
            }
        }
    }

    /**
     * Removes the marks for thumbnail variants of the page URL, or for the cover and its "/344/"
     * variant. wasPingingForThumb holds only the previous value returned by the last removal, and
     * it is null when nothing was marked.
     */
    fun cancelPingAndNotify(page: Int = 1, projectPage: ProjectPage? = pages.getOrNull(page - 1)) {
        val wasPingingForThumb = if (projectPage != null) {
            pingingUrls.remove(projectPage.url.urlToThumb("/344/"))
            pingingUrls.remove(projectPage.url.urlToThumb("/877/"))
            pingingUrls.remove(projectPage.url.urlToThumb("/1754/"))
        } else if (page == 1) {
            coverUrl?.let {
                pingingUrls.remove(it)
                pingingUrls.remove(it.urlToThumb("/344/"))
            }
        } else
            false

        if (wasPingingForThumb == true) logDebug("PING CANCELLED FOR ${projectPage?.url ?: coverUrl}")
    }

    /**
     * There are three cases. Business accounts, or callers not asking for controls, get
     * defaultUrl. A design without its own viewer link asks the server to generate one before
     * copying. Any other design copies displayUrl directly.
     */
    fun copyLinkToClipboard(activity: ToolbarActivity, includeControlsIfNotBroadcastByMe: Boolean) {
        if (isBusinessAccount || !includeControlsIfNotBroadcastByMe)
            activity.copyToClipboard(defaultUrl, title, R.string.project_link_copied_to_clipboard, R.string.error)
        else if (displayUrl == defaultUrl) {
            // Held weakly so the request callback does not keep a closed activity alive.
            val activityWeakRef = WeakReference(activity)
            activity.showProgress(R.string.processing)
            FirestarterK<String>(activity, "generatelink", FormBody.Builder().add("id", encodedId).build()) {
                // A failed request is logged. The code below still hides progress and, with no
                // result, shows the generic error.
                if (it.status != 200 && !it.success) {
                    logException(Exception("Failed to generate private link for pid: $encodedId, status: ${it.status}, result: ${it.result}"))
                } else {
                    it.result?.let { url ->
                        viewerUrl = url
                        // Stores the new link in the caches, so the next call takes the
                        // direct-copy branch.
                        activityWeakRef.get().updateProjectInCache(this)
                    }
                }

                val currentActivity = activityWeakRef.get()
                // Feedback is shown only when the activity still exists and hideProgress reports
                // that it hid the progress.
                if (currentActivity != null && currentActivity.hideProgress()) {
                    if (it.result != null)
                        activityWeakRef.get()?.copyToClipboard(displayUrl, title, R.string.project_link_copied_to_clipboard, R.string.error)
                    else
                        activityWeakRef.get().toastError()
                }
            }
        } else
            activity.copyToClipboard(displayUrl, title, R.string.project_link_copied_to_clipboard, R.string.error)
    }

    /**
     * Non-business creators get one of three dialogs. If other admins exist, they are offered
     * removal of themselves. If unconfirmed co-creators exist, they get a warning before deleting.
     * Otherwise they get a permanent-delete confirmation. Everyone else is offered archiving,
     * which calls the same server deletion. Each dialog's buttons are bound to the delete and
     * make-private keys.
     */
    fun deleteProject(activity: ToolbarActivity): AlertDialog = (
            if (!isBusinessAccount && isCreatedByCurrentUser) {
                if (otherAdmins) {
                    activity.alertCompat(
                            R.string.therefore_you_cannot_delete_it_permanently_remove_yourself_q,
                            R.string.you_are_not_the_sole_creator) {
                        positiveButton(R.string.remove) { removeYourselfAsCoCreatorAndFromTableView(activity) }
                        if (!isPrivate) {
                            neutralPressed(R.string.make_private) { makeProjectPrivateOnServer(activity) }
                        }
                        negativeButton(android.R.string.cancel) {}
                    }
                } else if (warnOfNonApprovedAdmins) {
                    activity.alertCompat(
                            R.string.one_or_more_co_desygners_has_not_confirmed_status,
                            R.string.please_note) {
                        positiveButton(R.string.action_delete) { deleteProjectOnServerAndFromFeed(activity) }
                        if (!isPrivate) {
                            neutralPressed(R.string.make_private) { makeProjectPrivateOnServer(activity) }
                        }
                        negativeButton(android.R.string.cancel) {}
                    }
                } else {
                    activity.alertCompat(
                            R.string.project_deletion_is_permanent_are_you_sure_q,
                            R.string.delete_project_q) {
                        positiveButton(R.string.action_delete) {
                            // A raw PDF exists only on the device. Deleting it removes the stored
                            // file and the cache entry, stops the download service, and clears the
                            // notifications keyed by its URL.
                            if (rawPdf) {
                                removeStoredPdf(displayUrl)
                                activity.removeProjectFromCache(this@Project)
                                DownloadProjectService.running = false

                                val downloadNotificationId = NotificationService.notificationIdFor(displayUrl)
                                // A running service is sent a cancel intent so it can drop its own
                                // notification. Otherwise the notification manager cancels the
                                // notification directly.
                                if (NotificationService.runningServices.contains(DownloadProjectService::class.java.name))
                                    activity.launchService(activity.intentFor<DownloadProjectService>(
                                            "NotificationService:Internal:CANCEL_NOTIFICATION" to downloadNotificationId))
                                else
                                    activity.notificationManager.cancel(downloadNotificationId)

                                // Computed from the same displayUrl as the download notification
                                // id.
                                val exportNotificationId = NotificationService.notificationIdFor(displayUrl)
                                if (NotificationService.runningServices.contains(PdfExportService::class.java.name))
                                    activity.launchService(activity.intentFor<PdfExportService>(
                                            "NotificationService:Internal:CANCEL_NOTIFICATION" to exportNotificationId))
                                else
                                    activity.notificationManager.cancel(exportNotificationId)
                            } else
                                deleteProjectOnServerAndFromFeed(activity)
                        }
                        // Making a design private is not offered for raw PDFs or for designs that
                        // are already private.
                        if (!isPrivate && !rawPdf) {
                            neutralPressed(R.string.make_private) { makeProjectPrivateOnServer(activity) }
                        }
                        negativeButton(android.R.string.cancel) {}
                    }
                }
            } else {
                activity.alertCompat(
                        R.string.would_you_like_to_archive_the_selected_project_q,
                        R.string.archive_project_q) {
                    positiveButton(R.string.archive) { deleteProjectOnServerAndFromFeed(activity) }
                    negativeButton(android.R.string.cancel) {}
                }
            }
            ).showWithKeys(projects.button.delete.key, neutralKey = projects.button.makePrivate.key)

    /**
     * Two requests run in order. The first, with action "start", returns a delete_token. The
     * second sends that token as a form key with value "1", together with the design and user
     * handle. A reply without a token only hides progress and shows no message.
     */
    private fun removeYourselfAsCoCreatorAndFromTableView(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)
        FirestarterK<JSONObject>(activity, "inkive/delete/$encodedId",
                FormBody.Builder().add("action", "start").build()) { joToken ->
            val tokenResult = joToken.result
            if (tokenResult != null && tokenResult.has("delete_token")) {
                val body = FormBody.Builder()
                        .add("inkive_id", encodedId)
                        .add("id", "$userHandle:2")
                        .add(tokenResult.getString("delete_token"), "1")
                        .build()
                FirestarterK<JSONObject>(activity, "friends/unsetinkedself", body) {
                    activity.hideProgress()
                    if (it.result?.optBoolean("success") == true) {
                        activity.toast(R.string.finished)
                        activity.removeProjectFromCache(this)
                    } else
                        activity.showGenericError()
                }
            } else
                activity.hideProgress()
        }
    }

    /**
     * PATCHes both visibility flags to false on the company design route. Only a 200 reply mirrors
     * the change locally and updates the caches; any other reply shows an error.
     */
    private fun makeProjectPrivateOnServer(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)
        val joProject = JSONObject().put("is_public", false).put("is_team_shared", false)
        FirestarterK<JSONObject>(activity, "brand/companies/%1\$s/designs/%2\$s".format(companyId, encodedId),
                joProject.toJsonRequestBody(), Servers.brandApiUrl, method = MethodType.PATCH) {
            activity.hideProgress()
            if (it.status == 200) {
                activity.toast(R.string.finished)
                isPublic = false
                isTeamShared = false
                activity.updateProjectInCache(this)
            } else
                activity.showErrorMessage(R.string.could_not_change_privacy)
        }
    }

    /**
     * context defaults to activity, so this can run without a screen, with UI feedback skipped.
     * The creator DELETEs the design and gets 204 on success. A collaborator with a known user id
     * looks up their own permission and DELETEs it. With user id 0, user details are refreshed
     * first.
     */
    fun deleteProjectOnServerAndFromFeed(activity: ToolbarActivity? = null, context: Context? = activity) {
        activity?.showProgress(R.string.processing)
        // Captured once so the permission filter below compares against a single value.
        val currentUserId = userId

        if (isCreatedByCurrentUser) {
            FirestarterK<JSONObject>(
                    context,
                    "brand/companies/%1\$s/designs/%2\$s".format(companyId, encodedId),
                    serverUrlExtension = Servers.brandApiUrl, method = MethodType.DELETE) {
                activity?.hideProgress()

                if (it.status == 204) {
                    activity.toast(R.string.finished)
                    context?.removeProjectFromCache(this)
                } else
                    activity?.showGenericError()
            }

        } else if (currentUserId != 0L) {
            // Uses the numeric id, while the creator branch above uses encodedId.
            FirestarterK<JSONArray>(context, "brand/companies/%1\$s/designs/%2\$d/permissions".format(companyId, id),
                    serverUrlExtension = Servers.brandApiUrl) { permissionsResult ->
                val collaborationPermissionId = permissionsResult.result?.let { array ->
                    array.filterObjects { it.optLong("user") == currentUserId }.firstOrNull()
                }?.optLong("id") ?: 0L

                if (collaborationPermissionId != 0L) {
                    FirestarterK<JSONObject>(context,
                            "brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d".format(companyId, id, collaborationPermissionId),
                            JSONObject().put("id", collaborationPermissionId).toJsonRequestBody(),
                            Servers.brandApiUrl, method = MethodType.DELETE) {
                        activity?.hideProgress()

                        if (it.status == 204) {
                            activity.toast(R.string.finished)
                            context?.removeProjectFromCache(this)
                        } else
                            activity?.showGenericError()
                    }
                } else {
                    activity?.hideProgress()
                    activity?.showGenericError()
                }
            }
        } else {
            (context ?: appContext).refreshUserDetails { _, _ ->
                if (userId != 0L)
                    // Runs only once userId is non-zero, so the retry cannot fall into this branch
                    // again.
                    deleteProjectOnServerAndFromFeed(activity, context)
                else {
                    activity?.hideProgress()
                    activity?.showGenericError()
                }
            }
        }
    }

    // The names below are the ones the list, export, viewer and editor screens read; each stands
    // for a field or check above.

    /** A PDF on the device or at a URL that is not (yet) a design on the server. */
    @get:JvmName("getIsRawPdf")
    val isRawPdf: Boolean get() = rawPdf

    /**
     * The property above has its getter renamed to getIsRawPdf, because its default JVM name
     * isRawPdf() would clash with this function.
     */
    fun isRawPdf(): Boolean = rawPdf

    val isNotRawPdf: Boolean get() = !rawPdf

    /** Raw PDFs are drawn from the file on the device, not from server images. */
    val needsRender: Boolean get() = rawPdf

    /** A raw PDF has to be imported before it can be edited. */
    val needsImport: Boolean get() = rawPdf

    /** The URL, or the path of a local file, that a raw PDF is stored and looked up under. */
    val fileKey: String get() = encodedId

    /**
     * endpointUrl, fileUrl and fileKey all read encodedId, which for raw PDFs is the URL or path.
     */
    val endpointUrl: String get() = fileKey

    val fileUrl: String get() = fileKey

    val filePath: String get() = path

    var createdWithoutOpening: Boolean
        get() = isCreatedWithoutOpening
        /**
         * Renamed because the default setter setCreatedWithoutOpening would clash with the setter
         * of isCreatedWithoutOpening.
         */
        @JvmName("assignCreatedWithoutOpening") set(value) {
            isCreatedWithoutOpening = value
        }

    val isTemplateAvailable: Boolean get() = hasTemplateId

    val hasCompanyTemplate: Boolean get() = isBusinessTemplate

    var printable: Boolean?
        get() = isPrintable
        /**
         * Renamed because isPrintable's setter already uses the JVM name setPrintable.
         */
        @JvmName("assignPrintable") set(value) { isPrintable = value }

    val canBeShared: Boolean get() = canShare

    /**
     * Has the same value as the canBeShared property. The two don't clash, since the property's
     * getter is named getCanBeShared on the JVM.
     */
    fun canBeShared(): Boolean = canShare

    var name: String
        get() = title
        set(value) {
            title = value
        }

    var isApplyAnimationAllPages: Boolean
        get() = applyAnimationAllPages
        /**
         * Renamed because the applyAnimationAllPages field's setter already has this JVM name.
         */
        @JvmName("assignApplyAnimationAllPages") set(value) {
            applyAnimationAllPages = value
        }

    var isApplyDurationAllPages: Boolean
        get() = applyDurationAllPages
        /**
         * Renamed for the same reason as the animation setter above.
         */
        @JvmName("assignApplyDurationAllPages") set(value) {
            applyDurationAllPages = value
        }

    val designs: List<ProjectPage> get() = pages

    /**
     * True only for designs with two or more pages. Raw PDFs have pages only after loadPdf.
     */
    val isMultiPage: Boolean get() = pageCount > 1

    /**
     * Calls findFormat on every read, which may scan the pages.
     */
    val hasFormat: Boolean get() = findFormat() != null

    /**
     * A server design listed without its pages; it has to be fetched again before it is shown.
     */
    val isIncomplete: Boolean get() = !rawPdf && pages.isEmpty()

    /**
     * Page images of a design that must be reloaded, or whose images are still being made, change
     * under the same URL, so they are kept out of the image caches.
     */
    val noImageCache: Boolean get() = mustReload || isCreatedWithoutOpening

    /**
     * isReloadRequired, isCacheDisabled, isRestricted, shouldSkipCache, isNoStore and isLocal all
     * return noImageCache.
     */
    val isReloadRequired: Boolean get() = noImageCache

    val isCacheDisabled: Boolean get() = noImageCache

    val isRestricted: Boolean get() = noImageCache

    fun shouldSkipCache(): Boolean = noImageCache

    /** The format key of the page with [pageId], or the design's format for a page it doesn't hold yet. */
    fun getFormat(pageId: Long): String? =
        pages.firstOrNull { it.id == pageId }?.getFormat(this, includeDefaults = true) ?: findFormatName()

    /**
     * Delegates with the same 1-based page and default page as cancelPingAndNotify.
     */
    fun cancelPing(page: Int = 1, projectPage: ProjectPage? = pages.getOrNull(page - 1)) = cancelPingAndNotify(page, projectPage)

    fun delete(activity: ToolbarActivity): AlertDialog = deleteProject(activity)

    /** The design as the JSON the screens pass it on in ("argProject"). */
    fun toJsonString(): String = com.dorderio.core.base.gson.toJson(this)

    /**
     * Calls the member toJsonString. Inside the class a member wins over the imported extension of
     * the same name.
     */
    fun serialize(): String = toJsonString()

    /** The id the server knows the design by, which its API routes take (the same as [encodedId]). */
    val remoteId: String get() = encodedId

    /**
     * Has the same value as remoteId and encodedId.
     */
    val hash: String get() = encodedId

    /** A design listed without its pages (see [isIncomplete]). */
    val isPartial: Boolean get() = isIncomplete

    /** Page images kept out of the image caches (see [noImageCache]). */
    val isNoStore: Boolean get() = noImageCache

    val isLocal: Boolean get() = noImageCache

    val hasTemplate: Boolean get() = hasTemplateId

    /** Readies the row of [page] (1-based, [projectPage]) for binding anew: a ping for the page it showed is called off. */
    fun preparePage(page: Int, projectPage: ProjectPage?) = cancelPingAndNotify(page, projectPage)

    /** Asks whether to delete (or archive) the design; see [deleteProject]. */
    fun createDeleteDialog(activity: ToolbarActivity): AlertDialog = deleteProject(activity)

    /**
     * Hands [callback] the design with its pages for a PDF tool, or null when they could not be
     * read: a server design is fetched again; a raw PDF is read from its file on the device (or,
     * once that copy is gone after its upload, from its URL), with a page for each page of the file.
     */
    fun loadPdf(context: Context, callback: (Project?) -> Unit) {
        // A server design is fetched again through fetchProject, which passes its result straight
        // to callback.
        if (!rawPdf) {
            fetchProject(context, encodedId, callback)
            return
        }
        doAsync {
            // A temporary copy is downloaded into cacheDir only when the local file is gone and
            // fileUrl is a URL. Otherwise the file at path is opened. If path is missing and
            // fileUrl is not a URL, the open fails and the result is null.
            val copy = if (File(path).exists() || !fileUrl.isUrl()) null else File.createTempFile("pages", ".pdf", context.cacheDir)
            val pageCount = try {
                copy?.writeBytes(java.net.URL(fileUrl).readBytes())
                // Only the page count is read. Both use blocks close the renderer and the
                // descriptor, even on failure.
                ParcelFileDescriptor.open(copy ?: File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { file -> PdfRenderer(file).use { it.pageCount } }
            } catch (e: Throwable) {
                // Any failure, such as a failed download, a missing file or an unreadable PDF,
                // becomes null, so callback receives null.
                logThrowable(6, e)
                null
            } finally {
                // The temporary copy is deleted whether reading succeeded or not.
                copy?.delete()
            }
            // pages is replaced on the UI thread before callback runs. Each page is empty apart
            // from its 0-based order and the projectId. For a 3-page file the orders are 0, 1 and
            // 2.
            uiThread {
                callback(pageCount?.let { count ->
                    pages = MutableList(count) { index -> ProjectPage().apply { order = index; projectId = encodedId } }
                    this@Project
                })
            }
        }
    }

    companion object {
        @JvmField
        val pingingUrls = ConcurrentHashMap<String, Boolean>()
        /**
         * With PING_CYCLES, this bounds waitForImageReady to 9 pings and about 45 s of sleep.
         */
        private const val PING_CYCLE_DURATION_MS = 5000L // 5 seconds
        private const val PING_CYCLES = 10

        /**
         * Builds a raw PDF project entirely from prefs. name defaults to the name stored for url.
         * path defaults to the file stored for url, or to url itself when url is not a URL.
         */
        fun create(
                url: String,
                name: String = userPrefs.readString("prefsKeyNameForUrl_$url"),
                path: String = if (url.isUrl()) userPrefs.readString("prefsKeyPdfFilePathForUrl_$url") else url,
                originalPath: String? = ""
        ): Project {
            val project = Project()
            val prefs = userPrefs
            // An originalPath of "" means unknown, so the original path stored for path is read
            // instead. null stays null.
            val knownOriginalPath = if (originalPath != "") originalPath
            else prefs.getString("prefsKeyOriginalPathForPath_$path", null)

            // Runs only with a non-empty originalPath. It searches prefsKeyPdfUrls for an entry
            // whose file's stored original path matches, then reuses that entry's file path.
            // Importing the same original again then points at the earlier copy.
            val knownPath = if (originalPath != null && originalPath.isNotEmpty()) {
                // Look for a stored PDF that was created from the same original file
                val knownUrl = prefs.readObject("prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).firstOrNull { pdfUrl ->
                    prefs.readString("prefsKeyOriginalPathForPath_" +
                            if (pdfUrl.isUrl()) prefs.readString("prefsKeyPdfFilePathForUrl_$pdfUrl") else pdfUrl) == originalPath
                }
                if (knownUrl != null) {
                    if (knownUrl.isUrl()) prefs.readString("prefsKeyPdfFilePathForUrl_$knownUrl") else knownUrl
                } else
                    path
            } else
                path

            // encodedId falls back to the path and is the project's identity in equals (hashCode
            // uses the path).
            project.encodedId = if (url.isEmpty()) knownPath else url
            // Without a stored name, the file name of the path becomes the title.
            project.title = name.ifEmpty { File(knownPath).name }
            project.path = knownPath
            project.originalPath = knownOriginalPath
            // These two prefs values, like the three blobs below, are keyed by the resolved path,
            // not by url.
            project.password = prefs.readString("prefsKeyPdfPasswordForPath_$knownPath").dec()
            project.folderId = prefs.readLong("prefsKeyPdfFolderIdForPath_$knownPath")

            // A missing value or "{}" means nothing is stored. A parse failure is logged and gives
            // null, so one bad blob doesn't stop the project from being built.
            project.projectFormat = try {
                val string = prefs.getString("prefsKeyPdfFormatForPath_$knownPath", null)
                if (string != null && string != "{}") string.toObject(object : TypeToken<CachedAccount>() {}) else null
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
            project.bleed = try {
                val string = prefs.getString("prefsKeyPdfBleedForPath_$knownPath", null)
                if (string != null && string != "{}") string.toObject(object : TypeToken<RectF>() {}) else null
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
            project.slug = try {
                val string = prefs.getString("prefsKeyPdfSlugForPath_$knownPath", null)
                if (string != null && string != "{}") string.toObject(object : TypeToken<RectF>() {}) else null
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }

            // isPdf and rawPdf are set last. Every project create returns is a raw PDF.
            project.isPdf = true
            project.rawPdf = true
            return project
        }

        /** A raw PDF project for a remote [url] (or a local path), as [create] builds it. */
        fun fromUrl(url: String, name: String = userPrefs.readString("prefsKeyNameForUrl_$url"), originalPath: String? = "") =
            create(url, name, originalPath = originalPath)

        /**
         * Passes no originalPath, so the default "" makes create look up the stored original path.
         */
        fun forUrl(url: String, name: String = userPrefs.readString("prefsKeyNameForUrl_$url")) = create(url, name)

        /** A raw PDF project for a file on the device, or for the URL it was uploaded to. */
        fun fromPath(path: String) = if (path.isUrl()) create(path) else create("", path = path)

        /** A raw PDF project for [url] whose file is at [filePath]. */
        fun fromPdfUrl(url: String, filePath: String) = create(url, path = filePath)

        /** Forgets the last edited design and removes the editor shortcut that opens it. */
        fun clearLastEdited(context: Context) {
            // Both keys are removed, so the next rememberLastEdited call rebuilds the shortcut.
            userPrefs.removeKey("prefsKeyLastEditedProject")
            userPrefs.removeKey("prefsKeyLastEditedProjectName")
            // A null projectId makes updateEditorShortcut remove the "editor" shortcut.
            updateEditorShortcut(context, null, null)
        }

        /** Points the editor shortcut at the design [projectId] (see [updateEditorShortcut]). */
        fun edit(context: Context, project: Project?, projectId: String?, title: String) =
            updateEditorShortcut(context, project, projectId, title)

        /**
         * Nothing happens for a null projectId. The shortcut is rebuilt only when the stored name
         * is missing or differs from the title, so repeated calls for the same design leave it
         * alone. Failures are logged, not thrown.
         */
        fun rememberLastEdited(context: Context?, project: Project?, projectId: String?) {
            if (projectId != null) {
                try {
                    val prefs = userPrefs
                    if (!prefs.contains("prefsKeyLastEditedProjectName") ||
                            prefs.readString("prefsKeyLastEditedProjectName") != project?.title) {
                        // Without a context the shortcut can't be touched, and the name is not
                        // stored. The name key is then removed so a later call retries.
                        if (context != null) updateEditorShortcut(context, project, projectId)

                        if (project != null && context != null)
                            userPrefs.writeString("prefsKeyLastEditedProjectName", project.title)
                        else
                            userPrefs.removeKey("prefsKeyLastEditedProjectName")
                    }

                    // The id is stored on every call with a non-null projectId, even when the
                    // shortcut was left as it is.
                    userPrefs.writeString("prefsKeyLastEditedProject", projectId)
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }
            }
        }

        /**
         * Keeps a single dynamic shortcut with id "editor". Its intent carries the whole project
         * as JSON when a project is given, otherwise only its id. A null projectId removes the
         * shortcut.
         */
        fun updateEditorShortcut(
                context: Context,
                project: Project? = null,
                projectId: String? = project?.encodedId,
                title: String = project?.title ?: ""
        ) {
            if (projectId != null) {
                val intent = if (project != null)
                    context.intentFor<DesignEditorActivity>("argProject" to project.toJsonString())
                else
                    context.intentFor<DesignEditorActivity>("argProjectId" to projectId)

                // The short label uses the title only when it is 1–10 characters long; a
                // 12-character title gets the "edit" string instead. The long label uses any
                // non-empty title.
                val shortcutInfo = ShortcutInfoCompat.Builder(context, "editor")
                        .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))
                        .setShortLabel(if (title.isNotEmpty() && title.length <= 10) title else getStr(R.string.edit))
                        .setLongLabel(if (title.isEmpty()) getStr(R.string.edit) else title)
                        .setIntent(intent.setAction(Intent.ACTION_DEFAULT))
                        .build()

                // Updates the shortcut if one with this id is already registered, otherwise adds
                // it.
                if (ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == shortcutInfo.id })
                    ShortcutManagerCompat.updateShortcuts(context, listOf(shortcutInfo))
                else
                    ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcutInfo))
            } else
                ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
        }
    }
}

/** The id of the signed-in user as a number, as the design routes give it; 0 while nobody is signed in. */
internal val numericUserId: Long
    get() = com.dorderio.app.utilities.userId.toLongOrNull() ?: 0L
