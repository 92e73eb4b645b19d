package com.dorderio.app.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.BottomTab
import com.dorderio.app.DialogScreen
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.Screen
import com.dorderio.app.activity.GoogleFontsActivity
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.library.BrandAssets
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BrandKitTest : JobTest() {
    private fun fontAssets() = synchronized(server.backend.state.lock) { server.backend.state.assets.values.filter { it.type == "font" } }

    /** Opens the Google fonts screen as the editor's font picker does, once the editor has fetched the catalogue; gives its first row. */
    private fun openGoogleFonts(): Pair<GoogleFontsActivity, android.view.View> {
        Fonts.fetchGoogle(app, null)
        Host.settle(2.0)
        val screen = Robolectric.buildActivity(GoogleFontsActivity::class.java).setup().get()
        Host.settle(3.0)
        return screen to screen.findViewById<RecyclerView>(R.id.rv)!!.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** A paying user adds a Google font to the brand kit and removes it again; a free user's switch opens the upgrade instead. */
    @Test
    fun addAndRemoveGoogleFont() {
        Host.signIn(server, "free@example.com")
        val (freeScreen, freeRow) = openGoogleFonts()
        freeRow.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = true
        Host.settle(1.0)
        assertTrue(shadowOf(freeScreen).nextStartedActivity.component!!.className.contains("Upgrade"))
        assertTrue(fontAssets().isEmpty())

        Host.signIn(server, "paid@example.com", "premium")
        val row = openGoogleFonts().second
        val family = row.findViewById<TextView>(R.id.tvFontFamily)!!.text.toString()
        row.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = true
        Host.settle(3.0)
        assertEquals(family, fontAssets().single().json.getAsJsonObject("data").get("family").asString)

        row.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = false
        Host.settle(3.0)
        assertTrue(fontAssets().isEmpty())
    }

    /** A paying user's brand-kit tab, opened on its page [page] as the tab bar opens it; gives the page's list. */
    private fun brandPage(page: Screen): RecyclerView {
        Host.signIn(server, "paid@example.com", "premium")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        Host.settle(2.0)
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.getViewAtPosition(BottomTab.BRAND_ASSETS.indexInDisplayed).performClick()
        Host.settle(2.0)
        val assets = main.currentFragment as BrandAssets
        assets.getViewPager().currentItem = assets.pages.indexOf(page)
        Host.settle(3.0)
        return assets.pageFragments[assets.pages.indexOf(page)].view!!.findViewById(R.id.rv)!!
    }

    /** The dialog shown last: [text] typed into its field, then its positive button. */
    private fun answerDialog(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        text?.let { field(dialog.window!!.decorView)!!.setText(it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(2.0)
    }


    /** The palettes on the server, each with the colours that name it (values as the kit keeps them, 0xBBGGRR). */
    private fun palettes(): Map<String, List<Int>> = synchronized(server.backend.state.lock) {
        val assets = server.backend.state.assets.values
        assets.filter { it.type == "palette" }.associate { palette ->
            val data = palette.json.getAsJsonObject("data")
            data.get("name").asString to assets.filter { it.type == "color" && it.json.getAsJsonObject("data").get("palette")?.asLong == data.get("id").asLong }
                .map { it.json.getAsJsonObject("data").get("value").asInt }
        }
    }

    /** The answer of the colour picker [request] opens, once [rgb] is typed in its colour editor (its RGB button) and picked. */
    private fun typeColour(request: Intent, vararg rgb: Int): Intent {
        val picker = Robolectric.buildActivity(ColorPickerActivity::class.java, request).setup().get()
        Host.settle(1.0)
        picker.findViewById<View>(R.id.bRgb)!!.performClick()
        Host.settle(1.0)
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        listOf(R.id.etRed, R.id.etGreen, R.id.etBlue).forEachIndexed { i, id -> editor.findViewById<TextView>(id)!!.text = rgb[i].toString() }
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(1.0)
        picker.findViewById<View>(R.id.bPick)!!.performClick()
        return shadowOf(picker).resultIntent
    }

    /** A paying user adds a palette in the brand kit tab (an empty name is refused), gives it two colours from the colour picker, renames it and removes it. */
    @Test
    fun colourPalettes() {
        val list = brandPage(Screen.BRAND_KIT)
        val main = list.context as Activity
        var section = list.getChildAt(1)
        section.findViewById<View>(R.id.bAdd)!!.performClick()
        answerDialog("")
        assertEquals(app.getString(R.string.must_not_be_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(palettes().isEmpty())

        section.findViewById<View>(R.id.bAdd)!!.performClick()
        answerDialog("Summer")
        var row = section.findViewById<ViewGroup>(R.id.vgItems)!!.getChildAt(1)
        assertEquals("Summer", row.findViewById<TextView>(R.id.tvName)!!.text.toString())
        for ((place, color) in listOf(R.id.b1 to 0xFF3366, R.id.b2 to 0x33CC99)) { // the colour picker answers the colour picked
            row.findViewById<View>(place)!!.performClick()
            val request = shadowOf(main).nextStartedActivityForResult.intent
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, if (place == R.id.b1) typeColour(request, 255, 51, 102) else Intent().putExtra("item", color))
            Host.settle(2.0)
        }
        assertEquals(mapOf("Summer" to listOf(0x6633FF, 0x99CC33)), palettes())
        Cache.clearCaches(false) // the kit comes back from the server the same: its cache dropped, the tab opened anew
        section = brandPage(Screen.BRAND_KIT).getChildAt(1)
        row = section.findViewById<ViewGroup>(R.id.vgItems)!!.getChildAt(1)
        assertEquals("Summer", row.findViewById<TextView>(R.id.tvName)!!.text.toString())
        assertEquals(listOf("#FF3366", "#33CC99"), listOf(R.id.b1, R.id.b2).map { row.findViewById<View>(it)!!.contentDescription })

        row.findViewById<View>(R.id.bOptions)!!.performClick()
        Host.choosePopupItem(app.getString(R.string.edit_name))
        answerDialog("Autumn")
        assertEquals(setOf("Autumn"), palettes().keys)
        assertEquals("Autumn", row.findViewById<TextView>(R.id.tvName)!!.text.toString())

        row.findViewById<View>(R.id.bOptions)!!.performClick()
        Host.choosePopupItem(app.getString(R.string.remove))
        answerDialog()
        assertTrue(palettes().isEmpty())
        assertEquals(1, section.findViewById<ViewGroup>(R.id.vgItems)!!.childCount)
    }

    /** A paying user adds a text in the brand kit's smart text page through its add row; the server keeps it and the page lists it. */
    @Test
    fun smartText() {
        val list = brandPage(Screen.BRAND_KIT_TEXTS)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.settle(1.0)
        answerDialog("Fresh bread every morning")
        val text = synchronized(server.backend.state.lock) { server.backend.state.assets.values.single { it.type == "text" } }
        assertEquals("Fresh bread every morning", text.json.getAsJsonObject("data").get("content").asString)
        assertTrue((0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.tvContent)?.text?.toString() == "Fresh bread every morning" })
    }

    /** A paying user adds a field (a website) on the brand kit's fields page through its add menu: the account's details on the server hold it, and the page lists it. */
    @Test
    fun addField() {
        val list = brandPage(Screen.BRAND_KIT_FIELDS)
        shadowOf(list.context as Activity).clickMenuItem(R.id.add)
        Host.settle(1.0)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choices.performItemClick(null, (0 until choices.adapter.count).first { choices.adapter.getItem(it) == app.getString(R.string.website_url) }, 0)
        Host.settle(1.0)
        answerDialog("rosas.example")
        assertEquals("rosas.example", server.backend.state.accountByEmail("paid@example.com")!!.details["website"])
        assertTrue((0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.tvContent)?.text?.toString() == "rosas.example" })
    }

    /** A picture 40 px wide, [name] in the app's files */
    private fun picture(name: String) = File(app.cacheDir, name).apply { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", this) }

    /** A paying user adds a folder above the brand kit's images, opens it and uploads a picture there: the server holds the picture in that folder. */
    @Test
    fun uploadIntoFolder() {
        val images = brandPage(Screen.BRAND_KIT_IMAGES)
        fun folders() = images.getChildAt(0).findViewById<RecyclerView>(R.id.rv)!! // the row of the kit's image folders, shown anew as folders open
        folders().getChildAt(0).run { findViewById<View>(R.id.bAdd) ?: this }.performClick() // its top row's add button (the row itself in layouts without one)
        answerDialog("Shop front")
        val folder = synchronized(server.backend.state.lock) { server.backend.state.assets.values.single { it.type == "folder" } }
        assertEquals("image", folder.json.getAsJsonObject("data").get("content_type").asString)
        folders().getChildAt(1).performClick()
        Host.settle(2.0)
        folders().getChildAt(0).findViewById<View>(R.id.bAddElement)!!.performClick()
        Host.settle(2.0)
        pickDeviceFile(shadowOf(images.context as Activity).nextStartedActivity, picture("shop.png"))
        val image = synchronized(server.backend.state.lock) { server.backend.state.assets.values.single { it.type == "image" } }
        assertEquals(folder.id, image.json.get("folder").asLong)
    }

    /** A paying user taps the kit's empty logo and picks a picture among the device's files: it is uploaded, and the server's kit holds it as its logo. */
    @Test
    fun uploadLogo() {
        val list = brandPage(Screen.BRAND_KIT)
        (list.getChildAt(0).findViewById<View>(R.id.ivImage1)!!.parent as View).performClick()
        Host.settle(2.0)
        pickDeviceFile(shadowOf(list.context as Activity).nextStartedActivity, picture("logo.png"))
        val (logo, content) = synchronized(server.backend.state.lock) { server.backend.state.assets.values.let { all -> all.single { it.type == "logo" } to all.single { it.type == "content" } } }
        assertEquals(logo.id, content.json.getAsJsonObject("data").get("asset_id").asLong) // it fills the kit's logo
        val source = logo.json.getAsJsonObject("data").get("source").asString
        assertEquals(40, ImageIO.read(server.backend.state.files.entries.single { source.endsWith(it.key) }.value.bytes.inputStream()).width)
    }

    /**
     * The brand-kit set-up walks its steps to the end: the country and industry picked on the company step (the pickers list
     * the countries and the industries the sign-in screen loaded, found by typing; a search that matches none lists none) and
     * the company's details typed on the way are the account's on the server, and the set-up counts as done.
     */
    @Test
    fun setUpBrandKit() {
        Host.signIn(server, "paid@example.com", "premium")
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("item", "paid@example.com")).setup().get()
        login.findViewById<TextView>(R.id.etPassword)!!.text = "secret12"
        login.findViewById<View>(R.id.bLogin)!!.performClick()
        Host.settle(3.0)
        val setup = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get()
        Host.settle(2.0)
        val next = setup.findViewById<android.view.View>(R.id.bNext)!!
        next.performClick() // welcome
        Host.settle(2.0)
        fun picker(spinner: Int): RecyclerView { // the picker the company step's field opens, as a tap on it does
            setup.findViewById<View>(spinner)!!.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
            Host.settle(2.0)
            return (setup.supportFragmentManager.fragments.last() as DialogFragment).requireView().findViewById(R.id.rv)!!
        }
        fun RecyclerView.search(text: String) = (parent as View).rootView.findViewById<TextView>(R.id.etSearch)!!.setText(text).also { Host.settle(1.0) }
        fun RecyclerView.choose(text: String) = getChildAt((0 until childCount).first { viewWithText(getChildAt(it), text) != null }).performClick().also { Host.settle(1.0) }
        val countries = picker(R.id.sCountry)
        assertTrue(countries.adapter!!.itemCount > 20) // the countries of the app's list
        countries.search("Portu")
        countries.choose("Portugal")
        val industries = picker(R.id.sIndustry)
        assertEquals(8, industries.adapter!!.itemCount)
        industries.search("zzz")
        assertEquals(listOf(app.getString(R.string.no_results)), texts(industries))
        industries.search("Rest")
        industries.choose("Restaurant")
        assertEquals(listOf("Portugal", "Restaurant"), listOf(R.id.sCountry, R.id.sIndustry).map { setup.findViewById<Spinner>(it)!!.selectedItem })
        next.performClick() // category
        Host.settle(2.0)
        setup.findViewById<TextView>(R.id.etCompanyName)!!.text = "Rosa's Bakery"
        setup.findViewById<TextView>(R.id.etPhoneNumber)!!.text = "15550100"
        repeat(2) { // details, library
            next.performClick()
            Host.settle(2.0)
        }
        assertTrue(setup.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).resultCode)
        val details = server.backend.state.accountByEmail("paid@example.com")!!.details
        assertEquals("Rosa's Bakery", details["company_name"])
        assertEquals("+15550100", details["company_phone_number"])
        assertEquals("PT" to "restaurant", details["country_code"] to details["company_industry"])
    }

    /** The kit's placeholder [key] on the server, waited for a few seconds: the data of the asset its content points at. */
    private fun placeholder(key: String): JsonObject? {
        repeat(20) {
            synchronized(server.backend.state.lock) {
                val assets = server.backend.state.assets.values
                val content = assets.firstOrNull { it.type == "content" && it.json.getAsJsonObject("data").get("key").asString == key }
                assets.firstOrNull { it.id == content?.json?.getAsJsonObject("data")?.get("asset_id")?.asLong }?.let { return it.json.getAsJsonObject("data") }
            }
            Host.settle(0.5)
        }
        return null
    }

    /**
     * On the set-up's library step, the placeholder dialogs: the colours dialog keeps two colours and the fonts dialog (a pro
     * user's, whose slots open the font picker) a font of the kit as primary and a catalogue font not yet in the kit
     * (added to it) as secondary, as the kit's placeholders; the company dialog (the first of the placeholder set-up, as the
     * settings button opens it) refuses an empty name, then keeps the name and tagline, and the contact dialog an
     * e-mail and address, as the account's details.
     */
    @Test
    fun placeholderDialogs() {
        Host.signIn(server, "paid@example.com", "pro")
        val row = openGoogleFonts().second // a font of the kit, added on the Google fonts screen
        val family = row.findViewById<TextView>(R.id.tvFontFamily)!!.text.toString()
        row.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = true
        Host.settle(3.0)
        val setup = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get()
        Host.settle(2.0)
        repeat(3) { // welcome, category, details
            setup.findViewById<View>(R.id.bNext)!!.performClick()
            Host.settle(2.0)
        }
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        fun type(id: Int, text: String) = dialog().findViewById<TextView>(id)!!.setText(text)
        fun next() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { Host.settle(2.0) }
        fun detail(key: String): String? { // the account's detail on the server, waited for a few seconds
            repeat(20) { synchronized(server.backend.state.lock) { server.backend.state.accountByEmail("paid@example.com")!!.details[key] }?.takeIf { it.isNotEmpty() }?.let { return it }; Host.settle(0.5) }
            return null
        }

        setup.findViewById<View>(R.id.bColors)!!.performClick()
        Host.settle(2.0)
        for ((place, key, color) in listOf(Triple(R.id.bPrimary, "colour_primary", 0xFF3366), Triple(R.id.bSecondary, "colour_secondary", 0x33CC99))) {
            dialog().findViewById<View>(place)!!.performClick()
            repeat(20) { if (shadowOf(setup).peekNextStartedActivityForResult() == null) Host.settle(0.5) } // once the slot's colour is read
            // the colour picker answers the colour picked, which the kit keeps (0xBBGGRR) before the next pick
            shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("item", color))
            assertEquals(Integer.reverseBytes(color) ushr 8, placeholder(key)?.get("value")?.asInt)
        }

        setup.findViewById<View>(R.id.bFonts)!!.performClick()
        Host.settle(2.0)
        dialog().findViewById<View>(R.id.bPrimary)!!.performClick()
        repeat(20) { if (shadowOf(setup).peekNextStartedActivity()?.component?.className != FontPickerActivity::class.java.name) Host.settle(0.5) }
        val picker = Robolectric.buildActivity(FontPickerActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        repeat(20) { if (viewWithText(picker.window.decorView, family) == null) Host.settle(0.5) } // the fonts load
        clickRow(picker, family)
        Host.settle(3.0)
        assertEquals(family, placeholder("font_primary")?.get("family")?.asString)
        dialog().findViewById<View>(R.id.bSecondary)!!.performClick() // then a catalogue font not yet in the kit
        repeat(20) { if (shadowOf(setup).peekNextStartedActivity()?.component?.className != FontPickerActivity::class.java.name) Host.settle(0.5) }
        val catalogue = Robolectric.buildActivity(FontPickerActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        repeat(20) { if (viewWithText(catalogue.window.decorView, "DejaVu Sans") == null) Host.settle(0.5) }
        clickRow(catalogue, "DejaVu Sans")
        Host.settle(3.0)
        assertEquals("DejaVu Sans", placeholder("font_secondary")?.get("family")?.asString)

        setup.showDialog(DialogScreen.SETUP_PLACEHOLDERS_COMPANY)
        Host.settle(2.0)
        type(R.id.etShortTagline, "Fresh every morning")
        next()
        assertEquals(app.getString(R.string.must_not_be_empty), (dialog().findViewById<View>(R.id.etCompanyName)!!.parent.parent as TextInputLayout).error)
        type(R.id.etCompanyName, "Rosa's Bakery")
        next()
        assertEquals("Rosa's Bakery" to "Fresh every morning", detail("company_name") to detail("slogan_short"))

        setup.showDialog(DialogScreen.SETUP_PLACEHOLDERS_CONTACT)
        Host.settle(2.0)
        type(R.id.etEmail, "hello@rosas.example")
        type(R.id.etAddressLine1, "1 Mill Lane")
        next()
        assertEquals("hello@rosas.example" to "1 Mill Lane", detail("company_email") to detail("address_line_1"))
    }
}
