package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.Templates
import com.dorderio.app.fragments.create.Create
import com.dorderio.core.base.tabLayout
import com.dorderio.app.fragments.create.Formats
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Event
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.RedirectActivity
import android.net.Uri
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.create.FormatOrder
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.flyers.R
import android.content.DialogInterface
import android.widget.CompoundButton
import com.dorderio.app.activity.GoogleFontsActivity
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.fragments.GeneratedTemplates
import com.dorderio.app.fragments.Placeholders
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.addCustomFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The visible texts under [view]. */
internal fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The view under [root] that shows [text]. */
internal fun viewWithText(root: View, text: String): View? = when {
    root is TextView && root.text?.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
    else -> null
}

/** Clicks the list row that shows [text]. */
internal fun clickRow(activity: Activity, text: String) {
    var view = viewWithText(activity.window.decorView, text) ?: error("No \"$text\" on screen: ${texts(activity.window.decorView)}")
    while (view.parent !is RecyclerView) view = view.parent as View
    view.performClick()
}

/** Opens the create-from-format screen for [units], picks the format [format] and gives the template list of it. */
internal fun pickTemplates(format: String, vararg units: String): PickTemplateActivity {
    val formats = Robolectric.buildActivity(FormatSelectionActivity::class.java, Intent().putExtra("UNITS", arrayOf(*units))).setup().get()
    settle(3.0)
    clickRow(formats, format)
    return follow(formats, PickTemplateActivity::class.java).also { settle(3.0) }
}

/** The names of the templates [create] shows (those of the current format of its current category), once they came. */
internal fun shownTemplates(create: Create): List<String> {
    fun shown() = ((create.pageFragments[create.currentPage] as? Formats)?.let { it.pageFragments[it.currentPage] } as? Templates)
        ?.items?.filterIsInstance<RestrictedTemplate>()?.mapNotNull { it.name }.orEmpty()
    repeat(20) { if (shown().isEmpty()) settle(0.5) }
    return shown().sorted()
}

@RunWith(RobolectricTestRunner::class)
class CreateTest : JobTest() {
    @Test
    fun createFromTemplate() {
        Host.signIn(server)
        val templates = pickTemplates("Instagram post", "px")
        clickRow(templates, "Free")
        settle(2.0)
        val design = server.backend.state.designs.values.single()
        assertEquals(server.backend.state.formats.values.first { it.key == "instagram_post" }.id, design.formatId)
        val editor = shadowOf(templates).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)
        assertTrue(editor.getStringExtra("argProject")!!.contains(design.encodedId))
    }

    /** Searching from the main screen's Create tab lists the templates the server finds for the words, of any format. */
    @Test
    fun searchTemplates() {
        Host.signIn(server)
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        main.searchAction!!.expandActionView()
        main.searchView!!.setQuery("event", true)
        settle(3.0)
        val list = main.currentScreen as Templates
        assertEquals(listOf("Concert Night", "Grand Opening"), list.items.filterIsInstance<RestrictedTemplate>().map { it.name })
    }

    /** A size of the user's own (a zero width refused) opens its photo-grid list, whose blank entry makes a design of that size. */
    @Test
    fun createFromCustomSize() {
        Host.signIn(server)
        val formats = Robolectric.buildActivity(FormatSelectionActivity::class.java, Intent().putExtra("UNITS", arrayOf("px"))).setup().get()
        settle(3.0)
        clickRow(formats, formats.getString(R.string.custom_format))
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etWidth)!!.setText("0")
        dialog.findViewById<EditText>(R.id.etHeight)!!.setText("600")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(formats.getString(R.string.please_specify), dialog.findViewById<EditText>(R.id.etWidth)!!.error?.toString())
        dialog.findViewById<EditText>(R.id.etWidth)!!.setText("800")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val templates = follow(formats, PickTemplateActivity::class.java).also { settle(3.0) }

        val list = templates.findViewById<RecyclerView>(R.id.rv)!!
        assertTrue(list.adapter!!.itemCount > 1) // the photo grids the server arranges for the size follow the blank entry
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle(2.0)
        val design = server.backend.state.designs.values.single()
        assertEquals(800.0 to 600.0, design.pages.single().let { it.width to it.height })
        assertEquals(DesignEditorActivity::class.java.name, shadowOf(templates).nextStartedActivity?.component?.className)
    }

    /**
     * A premium template without credits is refused: no design, and the user is led to upgrading (once: the upgrade screen
     * covers the list, as Android pauses it); with a credit it is made and the credit spent.
     */
    @Test
    fun premiumTemplateNeedsCredit() {
        Host.signIn(server)
        val state = server.backend.state
        val templates = pickTemplates("Instagram story", "px")
        clickRow(templates, templates.getString(R.string.pro))
        // The upgrade screen opens over the list, which Android then pauses
        val upgrade = (1..30).firstNotNullOfOrNull { shadowOf(templates).nextStartedActivity ?: null.also { settle(0.1) } }
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(templates)
        settle(3.0)
        assertEquals(UpgradeActivity::class.java.name, upgrade?.component?.className)
        assertTrue(state.designs.isEmpty())
        assertNull(shadowOf(templates).nextStartedActivity)
        instrumentation.callActivityOnResume(templates)

        val account = synchronized(state.lock) { state.accountByEmail("ann@example.com")!!.apply { credit = 1 } }
        clickRow(templates, templates.getString(R.string.pro))
        settle(3.0)
        assertEquals(state.templates.values.single { it.name == "Story Announcement" }.id, state.designs.values.single().templateId)
        assertEquals(0, account.credit)
        assertEquals(DesignEditorActivity::class.java.name, shadowOf(templates).nextStartedActivity?.component?.className)
    }

    /** A premium template set opens in the viewer with its pages; editing it without credits leads to upgrading. */
    @Test
    fun previewTemplate() {
        Host.signIn(server)
        val templates = pickTemplates("Presentation", "px")
        clickRow(templates, templates.getString(R.string.pro))
        val viewer = follow(templates, ViewerActivity::class.java)
        assertTrue(texts(viewer.window.decorView).any { it.startsWith("1 of 3") })
        viewer.findViewById<View>(R.id.bEdit)!!.performClick()
        settle(2.0)
        assertEquals(UpgradeActivity::class.java.name, shadowOf(viewer).nextStartedActivity?.component?.className)
        assertTrue(server.backend.state.designs.isEmpty())
    }

    /** Signs in, loads the formats (the format selection screen) and adds square sizes of the user's own, [ownSizes] px each. */
    private fun signInWithFormats(vararg ownSizes: Float) {
        Host.signIn(server)
        Robolectric.buildActivity(FormatSelectionActivity::class.java, Intent().putExtra("UNITS", arrayOf("px"))).setup() // loads the formats
        settle(3.0)
        ownSizes.forEach { addCustomFormat(null, it, it, "px").also { settle(0.5) } }
    }

    /** Dragging a section of "My formats" to another place keeps that order when the screen opens again. */
    @Test
    fun reorderFormats() {
        signInWithFormats()
        fun open() = Robolectric.buildActivity(FormatOrderActivity::class.java).setup().get().also { settle(2.0) }
        val screen = open().supportFragmentManager.fragments.filterIsInstance<FormatOrder>().single()
        val list = screen.recyclerView
        val drag = ReflectionHelpers.getField<ItemTouchHelper.Callback>(screen.itemTouchHelper, "mCallback")
        val print = list.findViewHolderForAdapterPosition(0)!!
        assertEquals("Print", texts(print.itemView).first())
        drag.onMove(list, print, list.findViewHolderForAdapterPosition(1)!!)
        drag.clearView(list, print)
        settle(1.0)
        assertEquals(listOf("Social", "Print", "Digital"), texts(open().window.decorView).take(3))
    }

    /** Removing sizes of the user's own in the format order screen takes each one's row away, and with the last one "My formats". */
    @Test
    fun removeOwnFormats() {
        signInWithFormats(100f, 200f)
        val list = Robolectric.buildActivity(FormatOrderActivity::class.java).setup().get().also { settle(2.0) }.findViewById<RecyclerView>(R.id.rv)!!
        fun tap(row: Int, button: Int) = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(button)!!.performClick().also { settle(1.0) }
        tap(0, R.id.bExpand)
        tap(1, R.id.bRemove)
        assertEquals(listOf(app.getString(R.string.my_formats), "100 × 100 px", app.getString(R.string.remove), "Print"), texts(list).take(4))
        tap(1, R.id.bRemove)
        assertEquals(listOf("Print", "Social", "Digital"), texts(list).take(3))
    }

    /** With "My formats" expanded, dragging one of its sizes (the second added, which its saved order lacks) or another section keeps the new order when the screen opens again. */
    @Test
    fun reorderWithSectionExpanded() {
        signInWithFormats(100f, 200f)
        fun open() = Robolectric.buildActivity(FormatOrderActivity::class.java).setup().get().supportFragmentManager.fragments.filterIsInstance<FormatOrder>().single().also { settle(2.0) }
        var screen = open()
        fun expand() = screen.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.bExpand)!!.performClick().also { settle(1.0) }
        expand()
        val drag = ReflectionHelpers.getField<ItemTouchHelper.Callback>(screen.itemTouchHelper, "mCallback")
        for ((from, to) in listOf(1 to 2, 5 to 4)) { // 200 px below 100 px, then Digital above Social
            val held = screen.recyclerView.findViewHolderForAdapterPosition(from)!!
            drag.onMove(screen.recyclerView, held, screen.recyclerView.findViewHolderForAdapterPosition(to)!!)
            drag.clearView(screen.recyclerView, held)
            settle(1.0)
        }
        screen = open()
        expand()
        assertEquals(listOf(app.getString(R.string.my_formats), "100 × 100 px", "200 × 200 px", "Print", "Digital", "Social"), texts(screen.recyclerView).filter { it != app.getString(R.string.remove) }.take(6))
    }

    /** A paper size unit picked for the format order screen (the unit picker's choice) leaves its sections listed. */
    @Test
    fun unitFilterKeepsSections() {
        signInWithFormats()
        val screen = Robolectric.buildActivity(FormatOrderActivity::class.java).setup().get().supportFragmentManager.fragments.filterIsInstance<FormatOrder>().single().also { settle(2.0) }
        Event("cmdUnitFilterSelected", data = UnitFilter.US_SIZES).post(0L)
        settle(1.0)
        assertEquals(listOf("Print", "Social", "Digital"), texts(screen.recyclerView).take(3))
    }

    /** Each category tab of the Create tab shows its own formats (Printables those printed to order), each format its templates, also when a tab's page is made again. */
    @Test
    fun categoryTabsShowTheirFormats() {
        Host.signIn(server)
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        val create = main.currentFragment as Create
        val state = server.backend.state
        for ((tab, category) in listOf("Printables" to null, "Print" to "print", "Social" to "social", "Digital" to "digital", "Print" to "print")) {
            create.getTabLayout()!!.getTabAt(create.titles.indexOf(tab))!!.view.performClick()
            settle()
            val formats = create.pageFragments[create.currentPage] as Formats
            val expected = state.formats.values.filter { if (category == null) it.printable else it.category == category }
            assertEquals(expected.map { it.name }, formats.tabFormats.map { it.name })
            for ((i, format) in expected.withIndex()) {
                formats.getTabLayout()!!.getTabAt(i)!!.view.performClick()
                settle(0.5)
                assertEquals(state.templates.values.filter { it.formatId == format.id }.map { it.name }.sorted(), shownTemplates(create))
            }
        }
    }

    /** The print link's format list shows the print sizes (those printed to order first), also when it opens a second time. */
    @Test
    fun printFormats() {
        Host.signIn(server)
        val sizes = server.backend.state.formats.values.filter { it.unit != "px" }.sortedBy { !it.printable }.map { it.name }
        repeat(2) {
            val link = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://go/create_print"))).setup().get()
            settle(0.5)
            val formats = follow(link, FormatSelectionActivity::class.java).also { settle(3.0) }
            assertEquals(sizes, formats.items.filterIsInstance<CachedAccount>().filter { !it.isCustom }.map { it.name })
        }
    }

    /** The print link's format list also shows the sizes of a category whose sizes are all printed to order. */
    @Test
    fun allPrintedFormats() {
        Host.signIn(server)
        val sizes = server.backend.state.formats.values.filter { it.unit != "px" }.onEach { it.printable = true }.map { it.name }
        val link = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://go/create_print"))).setup().get()
        settle(0.5)
        val formats = follow(link, FormatSelectionActivity::class.java).also { settle(3.0) }
        assertEquals(sizes, formats.items.filterIsInstance<CachedAccount>().filter { !it.isCustom }.map { it.name })
    }

    /**
     * The Create tab's settings tab opens the format order screen, whose sheet adds a size of the user's own (a missing height
     * refused): the screen lists it under "My formats", and back on the Create tab "My formats" is among the categories, with the
     * size's own list, whose blank entry makes a design of that size.
     */
    @Test
    fun addOwnFormat() {
        Host.signIn(server)
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        val create = main.currentFragment as Create
        create.tabLayout!!.getTabAt(0)!!.select()
        settle(2.0)
        val started = shadowOf(main).nextStartedActivity
        val order = Robolectric.buildActivity(FormatOrderActivity::class.java, started).setup().get().also { settle(2.0) }
        order.findViewById<EditText>(R.id.etName)!!.setText("Poster")
        order.findViewById<EditText>(R.id.etWidth)!!.setText("500")
        order.findViewById<MaterialButtonToggleGroup>(R.id.rgUnit)!!.let { it.check(it.getChildAt(1).id) } // mm
        order.findViewById<View>(R.id.bCreate)!!.performClick()
        assertEquals(order.getString(R.string.please_specify), order.findViewById<EditText>(R.id.etHeight)!!.error?.toString())
        order.findViewById<EditText>(R.id.etHeight)!!.setText("700")
        order.findViewById<View>(R.id.bCreate)!!.performClick()
        settle(1.0)
        assertEquals(listOf(order.getString(R.string.my_formats), "500 × 700 mm"), texts(order.findViewById(R.id.container)!!).take(2))
        order.onBackPressed()
        shadowOf(main).receiveResult(started, shadowOf(order).resultCode, shadowOf(order).resultIntent)
        settle(2.0)
        assertTrue(order.getString(R.string.my_formats) in texts(create.tabLayout!!))

        // My formats lists the own size with its own list, whose blank entry makes a design of that size
        create.getTabLayout()!!.getTabAt(create.titles.indexOf(order.getString(R.string.my_formats)))!!.view.performClick()
        settle(2.0)
        val formats = create.pageFragments[create.currentPage] as Formats
        assertEquals(listOf("Poster"), formats.tabFormats.map { it.name })
        val list = (formats.pageFragments[formats.currentPage] as Templates).also { shownTemplates(create) }.recyclerView
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle(2.0)
        assertEquals(Triple(500.0, 700.0, "mm"), server.backend.state.designs.values.single().pages.single().let { Triple(it.width, it.height, it.unit) })
        assertEquals(DesignEditorActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    /**
     * With the Create tab's Personalized page on, a premium user whose brand kit has a font, colours, a font placeholder and the
     * company's details (set in the kit's set-up) opens a format there: the list shows the templates filled with the kit's
     * texts. (Picking one is not tested: its preview is drawn from the row's WebView, which Robolectric leaves 0 px wide.)
     */
    @Test
    fun personalizedTemplates() {
        val state = server.backend.state
        state.staticFiles["config/config_android.json"] = JSONObject(state.staticFiles["config/config_android.json"]!!).put("formats", JSONObject().put("personalized", true)).toString()
        Host.signIn(server, "paid@example.com", "premium")
        Fonts.fetchGoogle(app, null) // the kit's font, switched on in the Google fonts screen
        settle(2.0)
        val fonts = Robolectric.buildActivity(GoogleFontsActivity::class.java).setup().get().also { settle(3.0) }
        val row = fonts.findViewById<RecyclerView>(R.id.rv)!!.findViewHolderForAdapterPosition(0)!!.itemView
        val family = row.findViewById<TextView>(R.id.tvFontFamily)!!.text.toString()
        row.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = true
        settle(3.0)
        val setup = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get().also { settle(2.0) }
        repeat(2) { setup.findViewById<View>(R.id.bNext)!!.performClick().also { settle(2.0) } } // welcome, category
        setup.findViewById<TextView>(R.id.etCompanyName)!!.text = "Rosa's Bakery"
        setup.findViewById<View>(R.id.bNext)!!.performClick().also { settle(2.0) } // details
        setup.findViewById<View>(R.id.bColors)!!.performClick().also { settle(2.0) }
        for ((place, color) in listOf(R.id.bPrimary to 0xFF3366, R.id.bSecondary to 0x33CC99)) {
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(place)!!.performClick()
            repeat(20) { if (shadowOf(setup).peekNextStartedActivityForResult() == null) settle(0.5) }
            shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("item", color))
            settle(2.0)
        }
        setup.findViewById<View>(R.id.bFonts)!!.performClick().also { settle(2.0) }
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.bPrimary)!!.performClick()
        repeat(20) { if (shadowOf(setup).peekNextStartedActivity()?.component?.className != FontPickerActivity::class.java.name) settle(0.5) }
        val picker = Robolectric.buildActivity(FontPickerActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        repeat(20) { if (viewWithText(picker.window.decorView, family) == null) settle(0.5) }
        clickRow(picker, family)
        settle(3.0)

        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        val create = main.currentFragment as Create
        create.getTabLayout()!!.getTabAt(create.titles.indexOf("Personalized"))!!.view.performClick()
        settle(2.0)
        val page = create.pageFragments[create.currentPage] as Placeholders
        lateinit var list: GeneratedTemplates
        for (format in listOf("instagram_post", "flyer_a4")) {
            val name = state.formats.values.single { it.key == format }.name
            page.recyclerView.scrollToPosition(page.items.indexOfFirst { it.name == name })
            settle(0.5)
            clickRow(main, texts(page.recyclerView).first { it.startsWith("$name (") })
            list = (1..40).firstNotNullOf { (main.currentScreen as? GeneratedTemplates)?.takeIf { it.items.isNotEmpty() } ?: null.also { settle(0.5) } }
            val shown = list.items.filterIsInstance<RestrictedTemplate>()
            assertEquals(state.templates.values.filter { it.formatId == state.formats.values.single { f -> f.key == format }.id }.map { it.id }.sorted(), shown.map { it.id }.sorted())
            if (format != "flyer_a4") main.onBackPressed().also { settle(1.0) }
        }
        // the flyers' company name is the kit's (the Instagram posts have no placeholders)
        assertTrue(list.items.filterIsInstance<RestrictedTemplate>().all { "Rosa's Bakery" in it.file().readText() })
    }
}
