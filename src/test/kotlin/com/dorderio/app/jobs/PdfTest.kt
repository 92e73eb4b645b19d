package com.dorderio.app.jobs

import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.FileConversionActivity
import com.dorderio.app.Host
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.flyers.R
import com.dorderio.standin.Design
import com.dorderio.standin.Page
import com.dorderio.standin.StandInServer
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = Host.start()
        // The user lets the app read the files other apps hand it
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @After
    fun stop() = server.stop()

    /** Runs the services the app started (each to its end), as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices(seconds: Double = 4.0) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = intent.component?.className ?: continue // outside services (Play services) aren't the app's
            Robolectric.buildService(Class.forName(type) as Class<Service>, intent).create().startCommand(0, 1)
            Host.settle(seconds)
        }
    }

    private fun results(endpoint: String) = synchronized(server.backend.state.lock) {
        server.backend.state.pdfJobs.values.filter { it.endpoint == endpoint }.flatMap { it.urls }
            .map { url -> server.backend.state.files.getValue(url.substringAfter("/files/")).bytes }
    }

    /** An image shared to the app becomes a one-page PDF. */
    @Test
    fun convertImageToPdf() {
        Host.signIn(server)
        val image = File(app.cacheDir, "poster.png")
        image.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            .setClass(app, FileConversionActivity::class.java)
        Robolectric.buildActivity(FileConversionActivity::class.java, share).setup()
        Host.settle(2.0)
        runStartedServices()
        assertEquals(1, Loader.loadPDF(results("imagetopdf").single()).use { it.numberOfPages })

        // A file of a kind the app can't convert is refused
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("Buy milk") }
        val refused = Robolectric.buildActivity(FileConversionActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)).setClass(app, FileConversionActivity::class.java)).setup().get()
        Host.settle(2.0)
        assertEquals(app.getString(R.string.unsupported_file_format), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component != null })
    }

    /** A PDF that failed to import is reported: the dialog's Send makes a support ticket naming the project, with its note. */
    @Test
    fun reportFailedPdf() {
        Host.signIn(server)
        Robolectric.buildActivity(SendPdfActivity::class.java, Intent(app, SendPdfActivity::class.java).putExtra("argProjectId", "pdf42")).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(3.0)
        val ticket = server.backend.state.tickets.values.single()
        assertTrue(ticket.json.get("comment").asString.startsWith("FAILED PDF IMPORT: pdf42"))
        assertTrue(ticket.json.get("tags").toString().contains("PDF_fail"))
        assertEquals(1, ticket.notes.size)
    }

    /** Opening a PDF from another app reopens the project it was imported into. */
    @Test
    fun openPdfFromAnotherApp() {
        Host.signIn(server)
        val imported = synchronized(server.backend.state.lock) { // the design an earlier import of menu.pdf made
            val state = server.backend.state
            Design(state.nextId(), state.newEncodedId(), 1, state.accountByEmail("ann@example.com")!!.id, state.now()).apply {
                name = "menu.pdf"
                isPdf = true
                pages += Page(state.nextId(), 210.0, 297.0, "mm", state.now())
                state.designs[id] = this
            }
        }
        val file = File(app.cacheDir, "menu.pdf").apply { PDDocument().use { it.addPage(PDPage()); it.save(this) } }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf").setClass(app, PdfRedirectActivity::class.java)
        val redirect = Robolectric.buildActivity(PdfRedirectActivity::class.java, view).setup().get()
        Host.settle(3.0)
        val opened = shadowOf(redirect).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getStringExtra("argProject")!!.contains(imported.encodedId))
    }
}
