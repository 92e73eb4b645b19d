package com.dorderio.app.jobs

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.dorderio.app.network.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.EditText
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.ImportPdf
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.FileUploadService
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.mergePdfs
import java.io.RandomAccessFile
import java.net.URL
import java.util.zip.ZipInputStream
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.text.PDFTextStripper
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DrawerItem
import com.dorderio.app.FileConversionActivity
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.flyers.R
import dialogs.FilePicker
import com.dorderio.standin.Design
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowToast

/**
 * Android's PDF renderer reads PDFs in native code, which Robolectric doesn't have: here PDFBox
 * reads them as the device would (page count, page sizes; a PDF with a password opens only with it).
 */
@Implements(PdfRenderer::class)
class PdfRendererOnPdfBox {
    @RealObject private lateinit var renderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) = __constructor__(input, LoadParams.Builder().build())

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) {
        // Android's renderer takes the descriptor over and closes it itself
        val descriptor = Shadow.extract<ShadowParcelFileDescriptor>(input)
        val bytes = ReflectionHelpers.getField<RandomAccessFile>(descriptor, "file").use { ByteArray(it.length().toInt()).apply { it.readFully(this) } }
        ReflectionHelpers.setField(descriptor, "closed", true)
        document = try {
            Loader.loadPDF(bytes, params.password)
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        }
    }

    @Implementation
    fun getPageCount() = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() = document.close()
}

/** A page of [PdfRendererOnPdfBox]: its size in points. */
@Implements(PdfRenderer.Page::class)
class PdfPageOnPdfBox {
    private lateinit var box: PDRectangle

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        box = Shadow.extract<PdfRendererOnPdfBox>(renderer).document.getPage(index).mediaBox
    }

    @Implementation
    fun getWidth() = box.width.toInt()

    @Implementation
    fun getHeight() = box.height.toInt()

    @Implementation
    fun close() = Unit
}

@RunWith(RobolectricTestRunner::class)
class PdfTest : JobTest() {
    @Before
    fun start() {
        // The user lets the app read the files other apps hand it
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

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

    /** Signs the user in with a credit, which an import costs per 10 pages. */
    private fun signInWithCredit() {
        Host.signIn(server)
        synchronized(server.backend.state.lock) { server.backend.state.accountByEmail("ann@example.com")!!.credit = 1 }
    }

    /** What [find] gives once the app's background work has made it (asked again for up to 20 s). */
    private fun <T> awaited(find: () -> T?): T = (0 until 40).firstNotNullOfOrNull { find() ?: null.also { Host.settle(0.5) } } ?: error("Nothing came in 20 s")

    /** The app's notification that says [text], if it shows one. */
    private fun notification(text: String): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    /** The design an import made on the stand-in server, once it has its pages. */
    private fun importedDesign(): Design = awaited { synchronized(server.backend.state.lock) { server.backend.state.designs.values.singleOrNull()?.takeIf { it.pages.isNotEmpty() } } }

    private fun results(endpoint: String) = synchronized(server.backend.state.lock) {
        server.backend.state.pdfJobs.values.filter { it.endpoint == endpoint }.flatMap { it.urls }
            .map { url -> server.backend.state.files.getValue(url.substringAfter("/files/")).bytes }
    }

    /** The last file the app asked the download manager for: its file name, and the bytes at its address. */
    private fun lastDownload(): Pair<String?, ByteArray> {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val download = shadowOf(downloads.getRequest((0L..downloads.requestCount).last { downloads.getRequest(it) != null }))
        return download.destination.lastPathSegment to URL(download.uri.toString()).readBytes()
    }

    /** Hands the app the push the stand-in's PDF worker sent for its last job, as Firebase delivers it; gives what the app then downloads. */
    private fun deliverPush(): Pair<String?, ByteArray> {
        val push = synchronized(server.backend.state.lock) { server.backend.state.pushes.last() }
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.message_id", "pdf-job")
            push.getAsJsonObject("data").entrySet().forEach { (key, value) -> putString(key, value.asString) }
        }))
        Host.settle(3.0)
        return lastDownload()
    }

    /** The text of each page of the PDF [bytes]. */
    private fun pageTexts(bytes: ByteArray): List<String> = Loader.loadPDF(bytes).use { document ->
        (0 until document.numberOfPages).map { PDFTextStripper().apply { startPage = it + 1; endPage = it + 1 }.getText(document).trim() }
    }

    /**
     * A PDF on the device with a page per title, A4 and Letter in turn (text in an embedded font, or in Helvetica, which PDFs
     * name without embedding it, when not [embedded]; opened with [password] if given).
     */
    private fun pdf(name: String, vararg titles: String, password: String? = null, embedded: Boolean = true): File = File(app.cacheDir, name).apply {
        PDDocument().use { document ->
            val font = if (embedded) PDType0Font.load(document, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")) else PDType1Font(Standard14Fonts.FontName.HELVETICA)
            titles.forEachIndexed { index, title ->
                val page = PDPage(if (index % 2 == 0) PDRectangle.A4 else PDRectangle.LETTER).also { document.addPage(it) }
                PDPageContentStream(document, page).use { it.beginText(); it.setFont(font, 24f); it.newLineAtOffset(72f, 700f); it.showText(title); it.endText() }
            }
            password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            document.save(this)
        }
    }

    /** A [pdf] which the app has uploaded as it does before a PDF job. */
    private fun uploadedPdf(name: String, vararg titles: String): File = pdf(name, *titles).apply {
        app.startService(Intent(app, FileUploadService::class.java).putExtra("item", path))
        runStartedServices()
    }

    /** Opens the PDF [file] in the app's viewer and taps "Import and edit"; runs the import ([acceptTermsAndImport]). */
    private fun importFromViewer(file: File) {
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java,
            Intent(app, ViewerActivity::class.java).putExtra("argProject", Project.fromPath(file.path).toJsonString())).setup().get()
        viewer.findViewById<View>(R.id.bEdit)!!.performClick()
        acceptTermsAndImport()
    }

    /** Accepts the PDF terms and the upload over mobile data that an import asks for; runs the import. */
    private fun acceptTermsAndImport() {
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        terms.findViewById<android.widget.CompoundButton>(R.id.cbTerms)!!.isChecked = true
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val mobileData = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(mobileData !== terms)
        mobileData.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(3.0)
        runStartedServices(6.0)
    }

    /** Picks [files] of the device in the file picker that [activity] shows: the documents, as the system's picker hands them back. */
    private fun pickDocuments(activity: MainActivity, vararg files: File) {
        Host.settle(1.0)
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single()
        picker.recyclerView.findViewHolderForAdapterPosition(picker.items.indexOf(FileSource.DOCUMENTS))!!.itemView.performClick()
        val uris = files.map { Uri.fromFile(it) }
        val picked = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            if (files.size == 1) Intent().setData(uris.single()) else Intent().apply { clipData = picked })
        Host.settle(2.0)
    }

    /** Shares the PDF [file] to the app and picks [option] of its PDF choices; runs the job. */
    private fun shareAndPick(file: File, option: Int) {
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            .setClass(app, FileConversionActivity::class.java)
        Robolectric.buildActivity(FileConversionActivity::class.java, share).setup()
        Host.settle(2.0)
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        options.performItemClick(null, (0 until options.adapter.count).single { options.adapter.getItem(it).toString() == app.getString(option) }, 0)
        runStartedServices()
    }

    /** An image shared to the app becomes a one-page PDF, also when the app asks for the storage then, and the user allows it; so does a JPEG picked for the Convert screen's JPG to PDF. */
    @Test
    fun convertImageToPdf() {
        Host.signIn(server)
        val image = File(app.cacheDir, "poster.png")
        image.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            .setClass(app, FileConversionActivity::class.java)
        val storage = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        shadowOf(app).denyPermissions(*storage)
        val converting = Robolectric.buildActivity(FileConversionActivity::class.java, share).setup().get()
        val asked = shadowOf(converting).lastRequestedPermission
        assertEquals(storage.toList(), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*storage)
        converting.onRequestPermissionsResult(asked.requestCode, storage, IntArray(storage.size) { PackageManager.PERMISSION_GRANTED })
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

        // The Convert screen's JPG to PDF asks the device for JPEGs; a photo picked there becomes a PDF of its size
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.toIntent().setClass(app, MainActivity::class.java)).setup().get()
        Host.settle(2.0)
        main.supportFragmentManager.fragments.filterIsInstance<ConvertFiles>().single().run { recyclerView.scrollToPosition(items.indexOf(ConvertToPdfService.Format.JPG)) }
        Host.settle(0.5)
        clickRow(main, app.getString(R.string.s1_to_s2_conversion, "JPG", "PDF"))
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(listOf("image/jpeg"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val photo = File(app.cacheDir, "photo.jpg").apply { outputStream().use { Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Host.settle(2.0)
        runStartedServices()
        assertEquals(listOf(225f, 300f), results("imagetopdf").map { pdf -> Loader.loadPDF(pdf).use { it.getPage(0).mediaBox.width } })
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

    /**
     * A new PDF opened from another app, in a font that the server lacks, is imported into a design of its pages once the
     * user lets the app replace the font (from its notification); opened again, it reopens that design.
     */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun openPdfFromAnotherApp() {
        signInWithCredit()
        val file = pdf("menu.pdf", "Starters", "Mains", "Desserts", embedded = false)
        fun open() = Robolectric.buildActivity(PdfRedirectActivity::class.java, Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/pdf").setClass(app, PdfRedirectActivity::class.java)).setup().get().also { Host.settle(3.0) }
        open()
        acceptTermsAndImport()
        val notification = awaited { notification(app.getString(R.string.action_required_to_import_s, "menu.pdf")) }
        val fonts = Robolectric.buildActivity(PdfImportActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        Host.settle(2.0)
        fonts.findViewById<View>(R.id.bSwap)!!.performClick()
        runStartedServices(6.0)
        val imported = importedDesign()
        assertEquals(listOf(210.0, 215.9, 210.0), imported.pages.map { it.width })
        val opened = shadowOf(open()).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getStringExtra("argProject")!!.contains(imported.encodedId))
    }

    /** A PDF on the device is uploaded and imported from its viewer into an editable design of its two pages, its font added to the brand kit. */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun importPdf() {
        signInWithCredit()
        val state = server.backend.state
        val file = pdf("menu.pdf", "Starters", "Desserts")
        importFromViewer(file)
        val design = importedDesign()
        assertTrue(synchronized(state.lock) { state.files.values.any { it.bytes.contentEquals(file.readBytes()) } })
        assertEquals("menu.pdf", design.name)
        assertTrue(design.isPdf)
        assertEquals(listOf(210.0, 215.9), design.pages.map { it.width })
        assertTrue(state.assets.values.any { it.type == "font" && it.json.toString().contains("DejaVuSans") })
    }

    /**
     * On the PDF import screen the user accepts the PDF terms there and picks a PDF of the device: it is imported into a design
     * of its pages, and once the server tells it is done, the screen's Edit opens that design in the editor.
     */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun importPdfFromImportScreen() {
        signInWithCredit()
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.IMPORT_PDF.toIntent().setClass(app, MainActivity::class.java)).setup().get()
        Host.settle(2.0)
        val intro = main.supportFragmentManager.fragments.filterIsInstance<ImportPdf>().single().childFragmentManager.fragments.filterIsInstance<tour.Unit>().single().requireView()
        intro.findViewById<View>(R.id.cbTerms)!!.performClick()
        intro.findViewById<View>(R.id.bAction)!!.performClick()
        pickDocuments(main, pdf("flyer.pdf", "Sale", "Prices"))
        runStartedServices()
        val design = importedDesign()
        assertEquals(listOf(210.0, 215.9), design.pages.map { it.width })
        val edit = awaited { generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == DesignEditorActivity::class.java.name } }
        assertEquals(design.encodedId, edit.getStringExtra("argProjectId"))
    }

    /** Two of the user's PDFs merge into one holding the pages of both, in order; the app downloads it when the server's push tells it is done. */
    @Test
    fun mergePdfs() {
        Host.signIn(server)
        val projects = listOf(uploadedPdf("a.pdf", "One", "Two"), uploadedPdf("b.pdf", "Three"))
            .map { Project.fromUrl(getPrefs().getString("prefsKeyUrlForPath_${it.path}", null)!!) }
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java,
            Intent(app, ViewerActivity::class.java).putExtra("argProject", projects[0].toJsonString())).setup().get()
        viewer.mergePdfs(projects, "my_pdfs")
        Host.settle(3.0)
        runStartedServices()
        val (name, bytes) = deliverPush()
        assertEquals("merge.pdf", name)
        assertEquals(listOf("One", "Two", "Three"), pageTexts(bytes))
    }

    /** A PDF upload that comes while an earlier one still waits in the upload service's queue goes up after it. */
    @Test
    fun queuedUploads() {
        Host.signIn(server)
        val files = listOf(pdf("a.pdf", "One"), pdf("b.pdf", "Two"))
        val service = Robolectric.buildService(FileUploadService::class.java).create().get()
        service.intentQueue.offer(Intent(app, FileUploadService::class.java).putExtra("item", files[0].path))
        service.onStartCommand(Intent(app, FileUploadService::class.java).putExtra("item", files[1].path), 0, 1)
        Host.settle(8.0)
        assertTrue(files.all { getPrefs().getString("prefsKeyUrlForPath_${it.path}", null) != null })
    }

    /**
     * On the Convert screen the user taps Merge and picks two PDFs of the device: the app downloads one PDF holding the pages
     * of both, in order, once the server's push tells it is done, and the screen lists its tools again.
     */
    @Test
    fun mergePickedPdfs() {
        Host.signIn(server, plan = "pdf")
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.toIntent().setClass(app, MainActivity::class.java)).setup().get()
        Host.settle(2.0)
        clickRow(main, app.getString(R.string.merge_pdfs))
        pickDocuments(main, pdf("a.pdf", "One", "Two"), pdf("b.pdf", "Three"))
        awaited { shadowOf(app).peekNextStartedService() }
        runStartedServices()
        val (name, bytes) = deliverPush()
        assertEquals("merge.pdf", name)
        assertEquals(listOf("One", "Two", "Three"), pageTexts(bytes))
        completeDownload()
        assertTrue(app.getString(R.string.merge_pdfs) in texts(main.window.decorView))
    }

    /** A PDF shared to the app is shrunk: its photo is stored smaller by the server, and the smaller file is downloaded. */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun shrinkPdf() {
        Host.signIn(server)
        val file = File(app.cacheDir, "photo.pdf").apply {
            PDDocument().use { document ->
                val random = java.util.Random(7)
                val photo = java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB).apply {
                    for (x in 0 until width) for (y in 0 until height) setRGB(x, y, random.nextInt(0x1000000))
                }
                val page = PDPage(PDRectangle.A4).also { document.addPage(it) }
                PDPageContentStream(document, page).use { it.drawImage(LosslessFactory.createFromImage(document, photo), 0f, 0f, 595f, 446f) }
                document.save(this)
            }
        }
        shareAndPick(file, R.string.shrink_pdf_file_size)
        val (name, smaller) = lastDownload()
        assertEquals("mini-photo.pdf", name)
        assertTrue(smaller.size < file.length())
        assertEquals(1, Loader.loadPDF(smaller).use { it.numberOfPages })
    }

    /** A two-page PDF shared to the app is split: on the Convert screen the user taps Split and picks both pages, and the app downloads a PDF of each (at once, as it does on a device without push). */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun splitPdf() {
        Host.signIn(server)
        shareAndPick(pdf("menu.pdf", "Starters", "Desserts"), R.string.split_pdf)
        val convert = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        convert.findViewById<View>(R.id.bConvertAction)!!.performClick()
        Host.settle(3.0)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val pages = picker.findViewById<RecyclerView>(R.id.rv)!!
        (0..1).forEach { pages.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runStartedServices()
        val zip = ZipInputStream(lastDownload().second.inputStream())
        val parts = generateSequence { zip.nextEntry }.map { Loader.loadPDF(zip.readBytes()).use { PDFTextStripper().getText(it).trim() } }
        assertEquals(listOf("Starters", "Desserts"), parts.toList())
    }

    /** A PDF whose name ends in ".PDF" (upper case), shared to the app, gets the PDF choices too: Split leads to the Convert screen. */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun shareUpperCasePdf() {
        Host.signIn(server)
        shareAndPick(pdf("MENU.PDF", "Starters", "Desserts"), R.string.split_pdf)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /**
     * A PDF protected by a password isn't imported: the app asks for its password, in the screen its notification opens. Given
     * it, the app reads the PDF and uploads it for the import, whose font check the server's PDF worker answers (it gets the
     * file without the password, so it can't read it).
     */
    @Test
    @Config(shadows = [PdfRendererOnPdfBox::class, PdfPageOnPdfBox::class])
    fun protectedPdfAsksForPassword() {
        Host.signIn(server)
        val file = pdf("secret.pdf", "Salaries", "Bonuses", password = "open sesame")
        importFromViewer(file)
        val notification = awaited { notification(app.getString(R.string.pdf_is_protected_by_a_password)) }
        val ask = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PdfPasswordActivity::class.java.name, ask.component?.className)
        Robolectric.buildActivity(PdfPasswordActivity::class.java, ask).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("open sesame")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(3.0)
        runStartedServices()
        awaited { notification(app.getString(R.string.failed_to_import_s, "secret.pdf")) }
        assertTrue(synchronized(server.backend.state.lock) { server.backend.state.files.values.any { it.bytes.contentEquals(file.readBytes()) } })
    }
}
