package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import com.dorderio.app.BottomTab
import com.dorderio.app.DrawerItem
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.standin.Company
import com.dorderio.standin.Membership
import android.net.Uri
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.create.Create
import android.widget.TextView
import com.dorderio.flyers.R
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import w.AppLinks
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the main looper for [seconds], its clock too (the app's delayed steps), while background work answers. */
internal fun settle(seconds: Double = 1.0) = repeat((seconds * 10).toInt()) {
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    Thread.sleep(50)
}

/** The activity [activity] started last, built and shown as Android would. */
internal fun <T : Activity> follow(activity: Activity, type: Class<T>): T {
    val intent = shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(type.name, intent?.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get().also { settle(1.0) }
}

/** Starts the app as the launcher does (signed in before) and opens its PROJECTS tab: the list shown there. */
internal fun openProjects(): UserProjects {
    val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
    main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.getViewAtPosition(BottomTab.PROJECTS.indexInDisplayed).performClick()
    settle(2.0)
    return main.currentFragment as UserProjects
}

/** The titles of the designs [list] shows, top first. */
internal fun shownProjects(list: UserProjects): List<String> =
    (0 until list.recyclerView.childCount).mapNotNull { list.recyclerView.getChildAt(it).findViewById<TextView>(R.id.tvTitle)?.text?.toString() }

@RunWith(RobolectricTestRunner::class)
class HomeTest : JobTest() {
    /**
     * The start lands on the main screen: each bottom tab opens its screen (a free account's brand kit offers the upgrade),
     * each drawer entry its place; the screens draw (a screenshot; the drawer slides in as the screen draws).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp") // a phone's screen, tall enough for the whole drawer
    fun tabsAndDrawerOpenTheirScreens() {
        Host.signIn(server)
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        val screen = main.window.decorView
        fun colours() = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)); settle(0.5) }
            .let { shot -> (0 until shot.width step 8).flatMap { x -> (0 until shot.height step 8).map { y -> shot.getPixel(x, y) } }.toSet().size }
        assertEquals(Screen.CREATE, main.currentFragment?.screenInfo) // the start shows the default tab
        assertEquals(listOf(BottomTab.PROJECTS, BottomTab.CREATE, BottomTab.IMAGES, BottomTab.BRAND_ASSETS), BottomTab.displayed)
        val tabs = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!
        for ((tab, opens, shows) in listOf(
            Triple(BottomTab.PROJECTS, Screen.USER_PROJECTS.name, "No designs yet"), Triple(BottomTab.CREATE, Screen.CREATE.name, "Flyer A4"),
            Triple(BottomTab.IMAGES, Screen.IMAGES.name, "Online photo picker"), Triple(BottomTab.BRAND_ASSETS, UpgradeActivity::class.java.name, "Upgrade"))) {
            tabs.getViewAtPosition(tab.indexInDisplayed).performClick()
            settle(1.0)
            assertEquals(opens, shadowOf(main).nextStartedActivity?.component?.className ?: main.currentFragment?.screenInfo?.name)
            assertTrue("$tab shows ${texts(screen)}", shows in texts(screen) && colours() > 4)
        }
        // The app bar's profile button opens the drawer; it lists the places the tabs don't have
        val drawer = main.findViewById<NavigationView>(R.id.navigationView)!!
        for ((item, opens) in listOf(
            DrawerItem.SETTINGS to "SettingsActivity", DrawerItem.TEAM to "TeamActivity", DrawerItem.REPORT_ISSUE to "MaoniActivity",
            DrawerItem.REQUEST_FEATURE to "More templates", DrawerItem.RATE to "Rate us 5 stars and share this app",
            DrawerItem.HELP_CENTER to "HelpCenterActivity", DrawerItem.TERMS to AppLinks.termsUrl, DrawerItem.PRIVACY to AppLinks.privacyUrl
        )) {
            shadowOf(main).clickMenuItem(R.id.profile)
            settle(0.5)
            colours()
            val row = viewWithText(drawer, main.getMenuItem(item)!!.title.toString())?.takeIf { it.isShown } ?: error("$item not in the open drawer: ${texts(drawer)}")
            generateSequence(row) { it.parent as? View }.first { it.isClickable }.performClick()
            settle(1.0)
            val opened = shadowOf(main).nextStartedActivity?.let { listOfNotNull(it.component?.className?.substringAfterLast('.'), it.getStringExtra("text")) }
            assertTrue("$item opened $opened", opens in (opened ?: texts(ShadowDialog.getLatestDialog().window!!.decorView)))
        }
        assertEquals(null, viewWithText(drawer, main.getString(R.string.my_pdfs))) // the tabs' screens aren't drawer rows
    }

    /** Right after signing in, the Create tab shows its first category's templates without a tab switch; a format link opens that format's. */
    @Test
    fun createTabShowsTemplates() {
        Host.signIn(server)
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        val create = main.currentFragment as Create
        assertEquals("Printables", create.titles[create.currentPage])
        assertEquals(listOf("Grand Opening", "Summer Sale"), shownTemplates(create))

        val story = server.backend.state.formats.values.single { it.key == "instagram_story" }
        val link = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://go/format?format_id=${story.id}"))).setup().get()
        settle(0.5)
        assertEquals(listOf("Story Announcement"), shownTemplates(follow(link, MainActivity::class.java).currentFragment as Create))
    }

    /** After a log out from the settings, the next account to sign in sees the Create tab's templates too (the lists are fetched anew). */
    @Test
    fun createTabShowsTemplatesAfterLogOut() {
        for (email in listOf("ann@example.com", "bob@example.com")) {
            Host.signIn(server, email)
            val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
            assertEquals(listOf("Grand Opening", "Summer Sale"), shownTemplates(main.currentFragment as Create))
            Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findPreference(R.string.key_log_out)!!.performClick()
            settle(1.0)
        }
    }

    /** The app bar's search on the PROJECTS tab asks the server and the list shows what it found. */
    @Test
    fun search() {
        session = Host.signIn(server)
        for (name in listOf("Bake sale", "Car wash", "Cake stall")) api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"$name"}""")
        val list = openProjects()
        val main = list.requireActivity() as MainActivity
        main.searchAction!!.expandActionView()
        main.searchView!!.setQuery("wash", true)
        settle(2.0)
        assertEquals(listOf("Car wash"), shownProjects(list))
    }

    @Test
    fun reopenSwitchesCompany() {
        // The user is a member of a second company (invited by e-mail before registering)
        val acme = synchronized(server.backend.state.lock) {
            val state = server.backend.state
            val company = Company(state.nextId(), "acme", "Acme", state.now()).also { state.companies[it.id] = it }
            Membership(state.nextId(), company.id, state.now()).apply { email = "maria@example.com" }.also { state.memberships[it.id] = it }
            company
        }
        Host.signIn(server, "maria@example.com")
        // The company id as the workspace notifications put it (a Long)
        val reopen = Robolectric.buildActivity(AppReopenActivity::class.java, Intent().putExtra("argCompanyId", acme.id)).setup().get()
        settle(2.0)
        assertEquals(acme.id, getActiveCompanyId())
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
        assertTrue(reopen.isFinishing)

        // A company the user isn't a member of: the app says so and doesn't switch
        Robolectric.buildActivity(AppReopenActivity::class.java, Intent().putExtra("argCompanyId", 999_999L)).setup()
        settle(1.0)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("member"))
        assertEquals(acme.id, getActiveCompanyId())
    }

    /** A link to a plain page of the website, which the app has no screen for, shows the could-not-load dialog and opens nothing. */
    @Test
    fun plainSiteLinkShowsDialog() {
        Host.signIn(server)
        Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/about"))).setup()
        settle(0.5)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun deepLinksOpenTheirTargets() {
        Host.signIn(server)
        val context = RuntimeEnvironment.getApplication()
        fun open(link: String): Intent? {
            Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
            settle(0.5)
            return shadowOf(context).nextStartedActivity
        }
        for (tab in listOf(open("dorderio://go/tab/create")!!, open("https://www.example.com/create/templates")!!)) {
            assertEquals(MainActivity::class.java.name, tab.component?.className)
            assertEquals(DrawerItem.CREATE.ordinal, tab.getIntExtra("extra_drawer_item", -1))
        }
        assertEquals("12", open("dorderio://go/format?format_id=12")!!.getStringExtra("argFormatToOpen"))
        assertEquals(listOf("cm", "mm", "in"), open("dorderio://go/create_print")!!.getStringArrayExtra("UNITS")?.toList())
        assertEquals(FormatSelectionActivity::class.java.name, open("dorderio://go/create_social")!!.component?.className)
        assertEquals(UpgradeActivity::class.java.name, open("dorderio://go/upgrade?reason=mail")!!.component?.className)
        assertEquals(CreditPacksActivity::class.java.name, open("dorderio://go/credits")!!.component?.className)
        assertEquals("VALIDATE", open("dorderio://go/incentive/validate")!!.getStringExtra("argIncentive"))
        assertEquals(SettingsActivity::class.java.name, open("dorderio://go/downgrade")!!.component?.className)

        // A link for another account asks to sign in with that one first
        assertEquals(null, open("dorderio://app/777/tab/create"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A tapped push hands its link to the redirect
        Robolectric.buildActivity(NotificationRedirectActivity::class.java, Intent().putExtra("url", "dorderio://go/tab/create")).setup()
        val push = shadowOf(context).nextStartedActivity
        assertEquals(RedirectActivity::class.java.name, push.component?.className)
        assertEquals("dorderio://go/tab/create", push.dataString)
    }
}
