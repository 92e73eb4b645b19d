package common

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.net.Uri
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.FileUploadService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.startServiceCompat
import de.greenrobot.event.EventBus
import java.io.File

/*
 * The PDF jobs that the screens start (see PdfToolsKt.kt): each hands its work to the notification
 * service that does it, which reports in the notifications and by events.
 */

/**
 * Whether an event reached a screen: a posted event is delivered when a subscriber of events is
 * registered at that moment (a screen that follows the job).
 */
class Delivery {
    val delivered: Boolean
        get() = EventBus.getDefault().hasSubscriberForEvent(com.dorderio.app.model.Event::class.java)
}

/**
 * Imports the PDF at [pathOrUrl] (a local path or its URL), or the content at [uri], into an
 * editable design: [PdfImportService] uploads it, checks its fonts and has the server import it.
 * [pageCount] is passed on when known. [onStarted] runs once the service is started.
 */
class PdfImportTask(
    private val activity: ToolbarActivity,
    private val pathOrUrl: String?,
    private val uri: Uri?,
    private val pageCount: Int?,
    private val onStarted: (() -> Unit)?
) {
    fun start() {
        val intent = Intent(activity, PdfImportService::class.java).setData(uri)

        if (pathOrUrl != null)
            intent.putExtra("item", pathOrUrl)
        if (pageCount != null)
            intent.putExtra("argPageCount", pageCount)

        activity.startServiceCompat(intent)
        onStarted?.invoke()
    }
}

/** Merges the PDFs of [projects] into one, in their order; see [PdfMergeService]. [onStarted] runs once it is started. */
class PdfMergeTask(
    private val activity: ToolbarActivity,
    private val projects: List<Project>,
    private val onStarted: (() -> Unit)?
) {
    fun start() {
        activity.startServiceCompat(PdfMergeService.createIntent(activity, projects))
        onStarted?.invoke()
    }
}

/**
 * Gets the export of [project] in [format] ready while the user picks its pages: a PDF that is
 * only on the device ([url] is its path) is uploaded ahead, so that the export can start from its
 * URL. [onReady] is told whether the PDF is (or will be) on the server. The pages then picked for
 * [url] ("cmdPagesSelected" from the page picker) are exported.
 */
class PdfExportPreparation(
    private val activity: ToolbarActivity,
    private val project: Project,
    private val url: String,
    private val format: ExportFormat,
    private val onReady: ((Boolean) -> Unit)?
) : Runnable {
    override fun run() {
        val ready = when {
            url.isUrl -> true
            !project.isRawPdf || !File(url).exists() -> false
            userPrefs.contains("prefsKeyUrlForPath_$url") -> true
            else -> {
                activity.startServiceCompat(Intent(activity, FileUploadService::class.java).putExtra("item", url))
                true
            }
        }

        activity.runOnUiThread {
            // Only the latest export waits for its pages: one whose picker was closed waits no more
            waiting?.release()
            waiting = this
            registerToEventBus()
            activity.application.registerActivityLifecycleCallbacks(lifecycle)
            onReady?.invoke(ready)
        }
    }

    /** Exports the pages picked for [url], from the PDF's URL on the server. */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdPagesSelected" && event.data == url) {
            release()
            waiting = null
            val pdfUrl = if (url.isUrl) url else userPrefs.getString("prefsKeyUrlForPath_$url", null) ?: url
            activity.startServiceCompat(PdfExportService.createIntent(activity, project, pdfUrl, project.title, format, event.extra as IntArray))
        }
    }

    /** Stops waiting for the pages once the screen that started the export is gone, not just recreated with its picker */
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(destroyed: Activity) {
            if (destroyed === activity && !destroyed.isChangingConfigurations) {
                release()
                waiting = null
            }
        }
        override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(started: Activity) {}
        override fun onActivityResumed(resumed: Activity) {}
        override fun onActivityPaused(paused: Activity) {}
        override fun onActivityStopped(stopped: Activity) {}
        override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) {}
    }

    private fun release() {
        unregisterFromEventBus()
        activity.application.unregisterActivityLifecycleCallbacks(lifecycle)
    }

    private companion object {
        /** The export waiting for the user to pick its pages */
        var waiting: PdfExportPreparation? = null
    }
}
