package com.dorderio.app.jobs

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import com.dorderio.app.Screen
import org.json.JSONArray
import org.json.JSONObject
import android.widget.CheckBox
import android.widget.EditText
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.activity.main.PageOrderActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.editor.Layers
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.model.Event
import com.dorderio.app.fragments.editor.BackgroundPicker
import com.dorderio.app.fragments.editor.StickerPicker
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.model.EditorElement
import android.view.inputmethod.EditorInfo
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Project
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.serialized
import com.google.gson.reflect.TypeToken
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.stripe.android.view.CardMultilineWidget
import com.dorderio.flyers.R
import org.rm3l.maoni.ui.MaoniActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest : JobTest() {
    /** A free template of [format] opened in the editor, as the template list opens it (each test its own format: the app's static template cache outlives a test). */
    private fun openEditor(format: String, signIn: () -> Unit = { Host.signIn(server) }): Pair<org.robolectric.android.controller.ActivityController<DesignEditorActivity>, DesignEditorActivity> {
        signIn()
        val templates = pickTemplates(format, "px")
        clickRow(templates, "Free")
        settle(2.0)
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(templates).nextStartedActivity).setup()
        settle(3.0)
        return controller to controller.get()
    }

    @Test
    fun openAndSaveDesign() {
        val (controller, editor) = openEditor("Facebook cover")
        // The template's page is in the editor; leaving it stores the page on the server (with a version)
        assertEquals("Welcome to our page", editor.document.elements.getJSONObject(0).optString("text"))
        editor.onBackPressed()
        settle(2.0)
        val page = server.backend.state.designs.values.single().pages.single()
        assertEquals("Welcome to our page", page.content.getAsJsonArray("elements")[0].asJsonObject["text"].asString)
        assertTrue(server.backend.state.versions.any { it.pageId == page.id })
        assertTrue(editor.isFinishing)
        controller.pause().stop().destroy()
    }

    /** The save failure dialog's Help: the feedback form shows with a screenshot of the editor; sent (before the app has its storage key), the screenshot is uploaded and the ticket's note links it where the storage holds it. */
    @Test
    fun saveFailureHelpSendsScreenshot() {
        val (_, editor) = openEditor("Instagram post")
        editor.onHelpClick("timeout", "offline")
        settle(2.0)
        val form = Robolectric.buildActivity(MaoniActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        settle(1.0)
        assertTrue(form.findViewById<CheckBox>(R.id.maoni_include_screenshot)!!.isChecked)
        form.findViewById<EditText>(R.id.maoni_content)!!.setText("The editor could not save my cover after I changed its photo.")
        form.findViewById<View>(R.id.maoni_fab)!!.performClick()
        settle(4.0)
        // The screenshot is on the storage, and the ticket's note gives its address
        assertTrue(server.backend.state.files.keys.any { it.contains("/crash-screenshots/") && it.endsWith(".png") })
        val link = Regex("screenshot: (http\\S+/crash-screenshots/\\S+\\.png)").find(server.backend.state.tickets.values.single().notes.single())!!.groupValues[1]
        assertTrue(link, server.backend.state.files.keys.any { link.endsWith(it) })
    }

    /** The page order screen, as the projects list opens it: a page duplicated and the copy deleted on the server; the last page is not deleted alone. */
    @Test
    fun duplicateAndDeletePages() {
        session = Host.signIn(server)
        val company = api("GET", "business/users/me").getLong("company_id")
        val design = api("POST", "brand/companies/$company/designs", """{"format":"instagram_post"}""").toString()
        val pages = Robolectric.buildActivity(PageOrderActivity::class.java, Intent(app, PageOrderActivity::class.java)
            .putExtra("argProject", design.deserialize(object : TypeToken<Project>() {})!!.serialized())).setup().get()
        settle(2.0)
        fun shown() = server.backend.state.designs.values.single().pages.map { it.id }
        val first = shown().single()

        pages.findViewById<View>(R.id.bDuplicate)!!.performClick()
        settle(2.0)
        assertEquals(2, shown().size)
        pages.findViewById<View>(R.id.bDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(2.0)
        assertEquals(listOf(first), shown())
        // The only page left isn't deleted alone: the design's own deletion is offered instead
        pages.findViewById<View>(R.id.bDelete)!!.performClick()
        val title = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        assertTrue(title != app.getString(R.string.delete_design_q))
        assertEquals(listOf(first), shown())
    }

    /** A page of a two-page design dragged onto the other in the page order (the projects list's pages button): the server's order follows. */
    @Test
    @Config(qualifiers = "w360dp-h1000dp") // tall enough for the page list to show both pages
    fun reorderPages() {
        session = Host.signIn(server)
        val design = api("POST", "brand/companies/1/designs", """{"format":"instagram_post"}""")
        fun order() = synchronized(server.backend.state.lock) { server.backend.state.designs.values.single().pages.map { it.id } }
        api("POST", "business/projects/${design.getString("encoded_id")}/pages", """{"based_on":${order().single()}}""")
        val before = order()
        val projects = openProjects()
        fun openPages() = projects.recyclerView.let { rows -> (0 until rows.childCount).firstNotNullOf { rows.getChildAt(it).findViewById<View>(R.id.bPages) } }
            .performClick().let { settle(2.0); follow(projects.requireActivity(), PageOrderActivity::class.java).also { settle(2.0) } }
        openPages().finish() // the first visit loads the standard sizes; the drag is set up only when they are there as the list is made
        val list = openPages().findViewById<RecyclerView>(R.id.rv)!!
        // The drag as the list's touch helper runs it: the first page moved onto the second, then let go
        val drag = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
            .let { helper -> ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback }
        val (first, second) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<PageOrder.ViewHolder>()
        assertTrue(drag.onMove(list, first, second))
        drag.clearView(list, first)
        settle(2.0)
        assertEquals(before.reversed(), order())
    }

    /** A text the web page reports selected (its bridge message) offers its tools: a colour picked in the Text Color pull-out and a font in Text Font are the text's, saved on the server. */
    @Test
    fun changeTextColourAndFont() {
        val (_, editor) = openEditor("Facebook cover")
        val bridge = shadowOf(editor.findViewById<WebView>(R.id.webView)!!).getJavascriptInterface("AndroidApp") as DesignEditorActivity.JavaScriptInterface
        bridge.postMessage("design.elements.selected", "{}", JSONArray().put(editor.document.elements.getJSONObject(0)).toString(), null)
        settle(1.0)
        clickRow(editor, "Text Color")
        settle(1.0)
        val picker = editor.currentScreen as PullOutColorPicker
        val list = picker.recyclerView
        (0 until list.childCount).map { list.getChildAt(it) }.first { row -> picker.items.getOrNull(list.getChildAdapterPosition(row))?.type == ColorsType.DEFAULT }.performClick()
        settle(1.0)
        clickRow(editor, "Text Font")
        settle(3.0)
        clickRow(editor, "DejaVu Math TeX Gyre") // a family of the stand-in's catalogue, other than the text's
        settle(2.0)
        val color = editor.document.elements.getJSONObject(0).optString("color")
        editor.onBackPressed()
        settle(2.0)
        val saved = server.backend.state.designs.values.single().pages.single().content.getAsJsonArray("elements")[0].asJsonObject
        assertEquals(listOf(color, "DejaVu Math TeX Gyre"), listOf(saved["color"].asString, saved["font_family"].asString))
        assertTrue(color != "#FFFFFF")
    }

    /** The bottom bar's tools: a heading from Text and a shape from Elements are added; undo takes the shape back, redo returns it; Pages opens the page order; Layers lists the page's layers; leaving saves them. */
    @Test
    fun addTextAndShapeUndoRedoAndLayers() {
        val (_, editor) = openEditor("Facebook cover")
        fun types() = (0 until editor.document.elements.length()).map { editor.document.elements.getJSONObject(it).optString("type") }
        fun tap(id: Int) = editor.findViewById<View>(id)!!.performClick().also { settle(2.0) }
        tap(R.id.bTextsP)
        clickRow(editor, app.getString(R.string.add_heading))
        settle(1.0)
        tap(R.id.bElementsP)
        val shapes = editor.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ShapePicker>().single().recyclerView
        shapes.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // the first shape, under the category filter
        settle(1.0)
        assertEquals(listOf("text", "text", "shape"), types())
        tap(R.id.bUndoP)
        assertEquals(listOf("text", "text"), types())
        tap(R.id.bRedoP)
        assertEquals(listOf("text", "text", "shape"), types())

        tap(R.id.bPagesP)
        assertEquals(Screen.PULL_OUT_PAGE_ORDER, editor.currentScreen?.screenInfo)
        tap(R.id.bLayersP)
        assertTrue(editor.currentScreen is Layers)
        assertEquals(listOf("Background", "Welcome to our page", app.getString(R.string.add_heading)), texts(editor.currentScreen!!.requireView()).distinct().take(3))
        editor.onBackPressed()
        settle(2.0)
        val saved = server.backend.state.designs.values.single().pages.single().content.getAsJsonArray("elements")
        assertEquals(listOf("text", "text", "shape"), saved.map { it.asJsonObject["type"].asString })
    }

    /** A paying user's brand kit in the editor: a picture from Images and an SVG icon from Elements are added to the page (as a photo and a sticker), and a JPEG of the device from the media picker's files, all saved. */
    @Test
    fun addPhotoAndStickerFromBrandKit() {
        val (_, editor) = openEditor("Facebook cover") {
            session = Host.signIn(server, "paid@example.com", "premium")
            server.backend.storeFile("kit/photo.png", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray(), "image/png", null)
            server.backend.storeFile("kit/star.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'><path d='M50 5 L97 39 L79 95 L21 95 L3 39 Z'/></svg>".toByteArray(), "image/svg+xml", null)
            api("POST", "brand/companies/1/library/images", """{"type":"image","data":{"name":"Photo","source":"${server.url}files/kit/photo.png","width":400,"height":300}}""")
            api("POST", "brand/companies/1/library/icons", """{"type":"icon","data":{"name":"Star","source":"${server.url}files/kit/star.svg","width":100,"height":100}}""")
        }
        fun pick(tool: Int, page: String, name: String) {
            editor.findViewById<View>(tool)!!.performClick()
            settle(2.0)
            (viewWithText(editor.window.decorView, page)!!.parent as View).performClick() // the picker's tab
            settle(3.0)
            clickRow(editor, name)
            settle(3.0)
        }
        pick(R.id.bImagesP, "Brand kit images", "Photo")
        pick(R.id.bElementsP, "Brand kit icons", "Star")
        // A JPEG of the device, picked among its files in the media picker (for the editor, its flow by default), is placed too
        val photo = File(app.cacheDir, "shop.jpg").apply { outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        assertEquals("image/*", pickDeviceFile(Intent(app, PhotoPickerActivity::class.java).putExtra("argMediaPickingFlow", "EDITOR_IMAGE"), photo).type)
        editor.onBackPressed()
        settle(2.0)
        val saved = server.backend.state.designs.values.single().pages.single().content.getAsJsonArray("elements").drop(1).map { it.asJsonObject }
        assertEquals(listOf("image" to "${server.url}files/kit/photo.png", "sticker" to "${server.url}files/kit/star.svg", "image" to "jpg"), saved.map { it["type"].asString to it["url"].asString.let { url -> if ("/kit/" in url) url else url.substringAfterLast('.') } })
        assertEquals(400, ImageIO.read(server.backend.state.files.getValue(saved.last()["url"].asString.substringAfter("/files/")).bytes.inputStream()).width) // the device's JPEG, uploaded
    }

    /** The page order's Resize opens the sizes; a section expanded and A3 picked, the server's page takes that size. */
    @Test
    fun resizeDesign() {
        session = Host.signIn(server)
        pickTemplates("Instagram post", "px").finish() // the formats and size limits the resize screen needs, as the app loads them
        val design = api("POST", "brand/companies/1/designs", """{"format":"instagram_post"}""").toString()
        val pages = Robolectric.buildActivity(PageOrderActivity::class.java, Intent(app, PageOrderActivity::class.java)
            .putExtra("argProject", design.deserialize(object : TypeToken<Project>() {})!!.serialized())).setup().get()
        settle(2.0)
        pages.findViewById<View>(R.id.bResize)!!.performClick()
        val resize = Robolectric.buildActivity(ResizeActivity::class.java, shadowOf(pages).nextStartedActivityForResult.intent).setup().get()
        settle(3.0)
        clickRow(resize, "Iso")
        settle(1.0)
        clickRow(resize, "A3 (297 × 420 mm)")
        settle(3.0)
        assertTrue(resize.isFinishing)
        val page = server.backend.state.designs.values.single().pages.single()
        assertEquals(listOf(297.0, 420.0, "mm"), listOf(page.width, page.height, page.unit))
    }

    /** Stock photos on the Images tool's online page: a free one is placed on the page; a paid one opens its licence, which shows its card form, and whose card payment the server refuses, and isn't placed. */
    @Test
    fun placeFreeAndPayForStockPhotos() {
        val (_, editor) = openEditor("Facebook cover")
        editor.findViewById<View>(R.id.bImagesP)!!.performClick()
        settle(2.0)
        (viewWithText(editor.window.decorView, "Online photo picker")!!.parent as View).performClick() // the picker's tab
        settle(2.0)
        val picker = editor.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<OnlinePhotoPicker>().single()
        fun pick(query: String) {
            Event("cmdNewSearchString", query, number = 1).post(0L) // a search typed in the search box
            settle(3.0)
            picker.recyclerView.findViewHolderForAdapterPosition(picker.toAdapterPosition(0))!!.itemView.performClick()
            settle(2.0)
        }
        pick("lake") // Mountain lake at dawn, free
        pick("leaves") // Autumn leaves, sold one-off
        val licence = follow(editor, MediaLicensePaymentActivity::class.java)
        assertTrue(!licence.isFinishing && "Autumn leaves" in texts(licence.window.decorView))
        settle(1.0) // the credits are read: they don't cover it, so its tier's price and the card form show, and the files go to the user's assets
        assertTrue(licence.findViewById<View>(R.id.cardInput)!!.visibility == View.VISIBLE && app.getString(R.string.my_assets) in texts(licence.window.decorView))
        assertTrue("4.99 USD" in texts(licence.window.decorView))
        licence.findViewById<CardMultilineWidget>(R.id.cardInput)!!.apply { setCardNumber("4242424242424242"); setExpiryDate(12, 2030); setCvcCode("123") }
        licence.findViewById<View>(R.id.bOrder)!!.performClick()
        settle(3.0)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment declined") && !licence.isFinishing)
        editor.onBackPressed()
        settle(2.0)
        val saved = server.backend.state.designs.values.single().pages.single().content.getAsJsonArray("elements").map { it.asJsonObject }.filter { it["type"].asString == "image" }
        assertEquals(listOf("${server.url}files/catalogue/mk1-web.jpg"), saved.map { it["url"].asString })
    }

    /** A tap on [element] of the page shown, as the web page reports it (its bridge message). */
    private fun tapOn(editor: DesignEditorActivity, element: JSONObject) {
        val bridge = shadowOf(editor.findViewById<WebView>(R.id.webView)!!).getJavascriptInterface("AndroidApp") as DesignEditorActivity.JavaScriptInterface
        bridge.postMessage("design.elements.selected", "{}", JSONArray().put(element).toString(), null)
        settle(1.0)
    }

    /** A text added while the autosave of the one added before it is on its way, then the editor left at once: the page on the server has both. */
    @Test
    fun editDuringSaveIsStoredOnLeaving() {
        val (_, editor) = openEditor("Facebook cover")
        editor.findViewById<View>(R.id.bTextsP)!!.performClick()
        settle(2.0)
        clickRow(editor, app.getString(R.string.add_heading))
        synchronized(server.backend.state.lock) { // the server answers the heading's autosave once the subheading is added
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS) // the autosave is sent
            clickRow(editor, app.getString(R.string.add_subheading))
        }
        settle(1.0)
        editor.onBackPressed() // closes the text picker
        settle(0.3)
        editor.onBackPressed()
        settle(2.0)
        val saved = server.backend.state.designs.values.single().pages.single().content.getAsJsonArray("elements")
        assertEquals(listOf("Welcome to our page", app.getString(R.string.add_heading), app.getString(R.string.add_subheading)), saved.map { it.asJsonObject["text"].asString })
        assertTrue(editor.isFinishing)
    }

    /** A text's Edit Text opens the text editor, whose words become the text's; Font Size sets its size; the layers row has room for the words; all saved on leaving. */
    @Test
    fun changeTextWordsAndSize() {
        val (_, editor) = openEditor("Facebook cover")
        tapOn(editor, editor.document.elements.getJSONObject(0))
        clickRow(editor, "Edit Text")
        settle(1.0)
        editor.currentScreen!!.requireView().findViewById<EditText>(R.id.editText).setText("Grand opening")
        settle(1.0)
        clickRow(editor, "Font Size")
        settle(2.0)
        editor.currentScreen!!.requireView().findViewById<EditText>(R.id.etSize).setText("120")
        settle(1.0)
        editor.findViewById<View>(R.id.bLayersP)!!.performClick()
        settle(2.0)
        val row = viewWithText(editor.currentScreen!!.requireView(), "Grand opening")!!
        assertTrue(row.width > 0)
        editor.onBackPressed()
        editor.onBackPressed()
        settle(2.0)
        val page = server.backend.state.designs.values.single().pages.single()
        val saved = page.content.getAsJsonArray("elements")[0].asJsonObject
        assertEquals(listOf("Grand opening", 120.0), listOf(saved["text"].asString, saved["font_size"].asDouble * page.height))
    }

    /** The first tap on the page after a text's tools showed selects what it hit: the background, whose Replace Image offers the backgrounds; one picked is the page's, saved. */
    @Test
    fun firstTapSelectsAndBackgroundIsPicked() {
        val (_, editor) = openEditor("Facebook cover")
        tapOn(editor, editor.document.elements.getJSONObject(0))
        tapOn(editor, editor.document.describe("background")!!) // the first tap after the text's tools showed
        clickRow(editor, "Replace Image")
        settle(2.0)
        (viewWithText(editor.window.decorView, "Background picker")!!.parent as View).performClick() // the picker's tab
        settle(3.0)
        val backgrounds = editor.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<BackgroundPicker>().single()
        val sunset = backgrounds.items.indexOfFirst { (it as EditorElement).id == "bg1" }
        backgrounds.recyclerView.findViewHolderForAdapterPosition(sunset + backgrounds.headerCount)!!.itemView.performClick()
        settle(3.0)
        editor.onBackPressed()
        settle(2.0)
        val content = server.backend.state.designs.values.single().pages.single().content
        assertEquals("${server.url}files/catalogue/bg1-web.jpg", content["background_image"].asString)
    }

    /**
     * The stock pages: the online photos searched in the Images tool's search bar, and the Elements tool's stickers, list the
     * stand-in's stock items; a free sticker and a free online element, tapped, are licensed into the brand kit and placed on
     * the page once the note of it is read (each in an editor of its own: the picker closes its activity after a licence).
     */
    @Test
    fun stockPhotoAndStickerPagesListItems() {
        var (_, editor) = openEditor("Facebook cover")
        fun pages() = editor.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        fun open(tool: Int, page: String) {
            editor.findViewById<View>(tool)!!.performClick()
            settle(2.0)
            (viewWithText(editor.window.decorView, page)!!.parent as View).performClick() // the picker's tab
            settle(3.0)
        }
        fun place(picker: OnlineElementPicker, name: String): List<String> {
            val position = picker.toAdapterPosition(picker.items.indexOfFirst { it.description == name })
            picker.recyclerView.scrollToPosition(position)
            settle(1.0)
            picker.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            settle(3.0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle(3.0)
            return (0 until editor.document.elements.length()).map { editor.document.elements.getJSONObject(it).optString("url") }
        }
        open(R.id.bImagesP, "Online photo picker")
        val search = editor.findViewById<EditText>(R.id.etOnlineSearch)!!
        search.setText("autumn")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(3.0)
        assertEquals(listOf("Autumn leaves"), pages().filterIsInstance<OnlinePhotoPicker>().single().items.map { it.description })
        editor.onBackPressed()
        settle(1.0)
        open(R.id.bElementsP, "Sticker picker")
        val stickers = pages().filterIsInstance<StickerPicker>().single().items.map { it.description }
        assertEquals(listOf("star vector", "heart vector"), stickers.take(2))
        assertTrue("${server.url}files/catalogue/mv2-full.png" in place(pages().filterIsInstance<StickerPicker>().single(), "heart vector"))
        editor = openEditor("Instagram post") {}.second
        open(R.id.bElementsP, "Online element picker")
        assertTrue("${server.url}files/catalogue/mv7-full.png" in place(pages().single { it.javaClass == OnlineElementPicker::class.java } as OnlineElementPicker, "hexagon vector"))
        assertEquals(listOf("heart vector", "hexagon vector"), server.backend.state.assets.values.filter { it.type == "icon" }.map { it.json.getAsJsonObject("data")["name"].asString })
    }
}
