package com.dorderio.app.jobs

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.fragments.ExportOverview
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.utilities.toProject
import com.dorderio.flyers.R
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.util.zip.ZipFile

/** The export screen's tests: signed in with a two-page design, the screen driven as the user does. */
abstract class ExportJobTest : JobTest() {
    protected lateinit var design: JSONObject

    /** Signed in (registered, the reply kept as the app's sign-in keeps it), with a two-page design "Bake sale". */
    @Before
    fun signInWithDesign() {
        session = Host.signIn(server)
        design = api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"Bake sale"}""")
        api("POST", "business/projects/${design["encoded_id"]}/pages", "{}")
    }

    protected fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The list row that holds [view]. */
    protected fun row(view: View): View = generateSequence(view) { it.parent as? View }.first { it.parent is RecyclerView }

    protected fun texts(view: View): List<View> = views(view).filterIsInstance<TextView>()

    /** Opens the export screen as the project list's menu does; the user picks both pages when sharing. */
    protected fun open(flow: ExportFlow): ExportOptions {
        val project = api("GET", "brand/companies/1/designs/${design["encoded_id"]}").toProject()!!
        val intent = Intent(app, ExportActivity::class.java).putExtra("argExportFlow", flow.ordinal).putExtra("argProject", project.toJsonString()).putExtra("text", "feed")
        val activity = Robolectric.buildActivity(ExportActivity::class.java, intent).setup().get()
        Host.settle(2.0)
        val screens = activity.supportFragmentManager.fragments.map { it.view }
        if (flow == ExportFlow.SHARE) // the pages of the export screen's own list, not the overview's
            views(activity.window.decorView).filter { it.id == R.id.tvPageFormat && generateSequence(it) { v -> v.parent as? View }.none { v -> v in screens } }
                .forEach { row(it).performClick() }
        Host.settle(0.5)
        return activity.supportFragmentManager.fragments.filterIsInstance<ExportOptions>().single()
    }

    /** Taps the option [label] of the export screen's [options]. */
    protected fun tap(options: ExportOptions, label: String) {
        val list = views(options.requireView()).filterIsInstance<RecyclerView>().first()
        list.scrollToPosition(options.items.indexOfFirst { it.title == label })
        Host.settle(0.5)
        row(texts(list).first { (it as TextView).text == label }).performClick()
        Host.settle(1.0)
    }

    /** Runs the download service as Android does with the intent the app started it with, which it gives. */
    protected fun runService(): Intent {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DownloadProjectService::class.java.name }
        Robolectric.buildService(DownloadProjectService::class.java, intent).create().startCommand(0, 1)
        Host.settle(4.0)
        return intent
    }
}

/** Does the system download manager's part for the last download queued; the file where it landed. */
internal fun completeDownload(): File {
    val app = RuntimeEnvironment.getApplication()
    val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
    val id = (0L..manager.requestCount).last { manager.getRequest(it) != null }
    val request = shadowOf(manager.getRequest(id))
    val file = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(URL(request.uri.toString()).readBytes()) }
    request.status = DownloadManager.STATUS_SUCCESSFUL
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    Host.settle(1.0)
    return file
}

@RunWith(RobolectricTestRunner::class)
class ExportTest : ExportJobTest() {
    @Test
    fun exportDesign() {
        val options = open(ExportFlow.DOWNLOAD)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        tap(options, app.getString(R.string.download_as_pdf))
        runService()
        val pdf = completeDownload()
        assertEquals(File(downloads, "Bake-sale.pdf"), pdf)
        assertEquals(2, Loader.loadPDF(pdf).use { it.numberOfPages })

        tap(options, app.getString(R.string.download_as_png))
        runService()
        // Several pages as images come as one zip of the pages, left as it is in Downloads
        val zip = completeDownload()
        assertEquals(File(downloads, "Bake-sale.zip"), zip)
        val pages = ZipFile(zip).use { file -> file.entries().toList().map { file.getInputStream(it).readBytes() } }
        assertEquals(2, pages.size)
        assertTrue(pages.all { it.copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) })
    }

    @Test
    fun failedRenderIsReported() {
        tap(open(ExportFlow.DOWNLOAD), app.getString(R.string.download_as_pdf))
        api("DELETE", "brand/companies/1/designs/${design["encoded_id"]}")
        runService()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { shadowOf(it).contentText.toString() }
        assertTrue(shown.toString(), app.getString(R.string.failed_to_download_s, "Bake sale") in shown)
    }
}

/**
 * Sharing, in a JVM of its own (a test class of its own): androidx's FileProvider keeps the roots it resolved first for the
 * whole process, so a download of an earlier test in the same JVM (which gives its file a content URI) would leave it that
 * test's directories, which Robolectric renews for each test and Android keeps for the app's life.
 */
@RunWith(RobolectricTestRunner::class)
class ShareDesignTest : ExportJobTest() {
    /**
     * Sharing, on the export screen opened again: it shows the design's pages, the user picks both and shares them as PDF;
     * the render asked for holds both, and the rendered file goes to the system's app picker in a share intent.
     */
    @Test
    fun shareDesign() {
        open(ExportFlow.DOWNLOAD).requireActivity().finish()
        val options = open(ExportFlow.SHARE)
        val overview = options.requireActivity().supportFragmentManager.fragments.filterIsInstance<ExportOverview>().single()
        assertEquals(2, overview.items.size)
        assertEquals(listOf(0, 1), options.selectedPages.sorted())
        tap(options, app.getString(R.string.share))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bPdf)!!.performClick()
        Host.settle(1.0)
        val render = runService()
        assertEquals(listOf(0, 1), render.getIntArrayExtra("pages")?.toList())
        val pdf = completeDownload()
        // The rendered file goes to the app the user picks among those the system offers
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", share.action to share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to app.packageName + ".fileprovider", uri.scheme to uri.authority)
        // The app's file provider serves a copy of the rendered file under it
        val size = app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        assertEquals(pdf.length(), size)
    }
}
