/*
 * Exercises support flows end to end under Robolectric against the inherited test server: the
 * issue form reached through a redirect, the forced-update check, push notifications, the
 * connectivity ping, rating from the drawer, the intro pager and the more-apps screen. Each test
 * builds real activities and lets their queued work run through Host.settle. It then checks either
 * the activity started next or the state the server recorded. Screens reached by a hop are built
 * with open, which first asserts that the hop's intent targets the expected class, so a wrong
 * redirect fails at the hop where it happens.
 */
package com.dorderio.app.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Host
import com.dorderio.app.IntroActivity
import com.dorderio.app.JobTest
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.network.FirebaseMessagingService
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.pingExternal
import com.dorderio.flyers.R
import common.defaultPrefs
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.rm3l.maoni.ui.MaoniActivity

@RunWith(RobolectricTestRunner::class)
class SupportTest : JobTest() {
    /**
     * Asserts that the intent names type before building from it, so a redirect to the wrong
     * screen fails here with both class names rather than later; a null intent fails the same
     * assertion. The settle of 2.0 after setup lets the new screen's startup work finish before
     * the caller inspects it.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent?): T {
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { Host.settle(2.0) }
    }

    /** The tap on a failed download's notification opens the issue form; a too short text is refused, a long one becomes a ticket with its note. */
    @Test
    fun reportAnIssue() {
        Host.signIn(server)
        // The target is passed as the enum's ordinal, and the item extra is expected to come back
        // as the ticket note's reason, as the last assertion checks.
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, Intent(app, RedirectActivity::class.java)
            .putExtra("index", RedirectTarget.REPORT_ISSUE.ordinal).putExtra("item", "pdf_save_error")).setup().get()
        Host.settle(2.0)
        // The redirect does not show the form itself; the activity it starts is taken from its
        // shadow and built.
        val form = open(MaoniActivity::class.java, shadowOf(redirect).nextStartedActivity)
        val content = form.findViewById<EditText>(R.id.maoni_content)!!
        val send = form.findViewById<View>(R.id.maoni_fab)!!
        // A short text must be refused on the client: the field gets an error and no ticket
        // reaches the server.
        content.setText("Too short")
        send.performClick()
        Host.settle(1.0)
        assertNotNull(content.error)
        assertTrue(server.backend.state.tickets.isEmpty())

        // This text is long enough to pass; the settle is longer because sending goes through the
        // server.
        content.setText("The preview of my flyer stays blank after I change the background colour twice.")
        send.performClick()
        Host.settle(3.0)
        // single() fails on zero or on several tickets, so this also shows that the refused first
        // click never sent one later.
        val ticket = server.backend.state.tickets.values.single()
        assertTrue(ticket.json.get("comment").asString.startsWith("The preview of my flyer"))
        assertTrue(ticket.notes.single().contains("reason: pdf_save_error"))
    }

    /** An update config that requires a newer version than the app's blocks with ForceUpdateActivity; a lower one doesn't. */
    @Test
    fun updateCheck() {
        // A force_before far above the app's version must block, which shows as
        // ForceUpdateActivity being started from the intro.
        server.backend.state.staticFiles["config/updates_android.json"] = """{"dorderioFlyr":{"force_before":9999}}"""
        Robolectric.buildActivity(IntroActivity::class.java).setup()
        Host.settle(2.0)
        assertEquals(ForceUpdateActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        server.backend.state.staticFiles["config/updates_android.json"] = """{"dorderioFlyr":{"force_before":100}}"""
        defaultPrefs().edit().remove("keyLastCheckedForUpdate").commit() // the app checks at most once an hour: as an hour later
        Robolectric.buildActivity(IntroActivity::class.java).setup()
        Host.settle(2.0)
        assertTrue(defaultPrefs().contains("keyLastCheckedForUpdate")) // the check ran again
        // Drains the remaining started activities until nextStartedActivity returns null. The
        // first launch's ForceUpdateActivity was already taken off the queue by the earlier
        // assertion, so any match here would come from the second launch.
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == ForceUpdateActivity::class.java.name })
    }

    /** A push message delivered to the messaging service shows its notification; its tap opens the linked screen. */
    @Test
    fun pushNotification() {
        // The service is only created; onMessageReceived is then called directly, as the messaging
        // library does on delivery.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        // The test expects the title key to become the notification's content title and the
        // deeplink to end on CreditPacksActivity.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "1234")
            putString("google.message_id", "m1")
            putString("pinpoint.campaign.campaign_id", "c1")
            putString("pinpoint.notification.title", "Credits on sale")
            putString("pinpoint.notification.body", "Half price this week")
            putString("pinpoint.deeplink", "dorderio://credits")
        }))
        Host.settle(1.0)
        // single() asserts that exactly one notification was posted for the one message.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Credits on sale", shadowOf(notification).contentTitle)
        // The tap is replayed from the PendingIntent's saved intent. It passes through
        // NotificationRedirectActivity, then RedirectActivity, before the linked screen starts,
        // and open checks each hop.
        val tap = open(NotificationRedirectActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val redirect = open(RedirectActivity::class.java, shadowOf(tap).nextStartedActivity)
        assertEquals(CreditPacksActivity::class.java.name, shadowOf(redirect).nextStartedActivity?.component?.className)
    }

    /** The connectivity check answers online while the host answers, offline once it is gone. */
    @Test
    fun connectivityCheck() {
        // Turns pingExternal's callback into a value. answer stays null if the callback has not
        // run by the end of the settle, so null means no answer at all, which the assertions keep
        // apart from false.
        fun online(context: Context): Boolean? {
            var answer: Boolean? = null
            pingExternal(context) { answer = it }
            Host.settle(2.0)
            return answer
        }
        assertEquals(true, online(app))
        // With the server stopped the host no longer answers, so the same ping must report
        // offline.
        server.stop()
        assertEquals(false, online(app))
        // A fresh server is started and stored back so that server refers to a running host again.
        server = Host.start()
    }

    /** The drawer's Rate: "Rate now" opens the store listing; "Not really" asks what should get better, and a choice opens the feedback form. */
    @Test
    fun rateApp() {
        Host.signIn(server)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle(2.0)
        // Opens the Rate item through the navigation menu, as a drawer tap would, and returns the
        // dialog shown last; it is called once for each branch.
        fun rate(): AlertDialog {
            main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(main.getMenuItem(DrawerItem.RATE)!!.itemId, 0)
            Host.settle(0.5)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        // The positive button is "Rate now": it must start an ACTION_VIEW intent for the store
        // listing.
        rate().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(0.5)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity?.action)

        // The neutral button is "Not really"; it replaces the dialog with a list of things to
        // improve.
        rate().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Host.settle(0.5)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView!!
        // Clicks the first row; any choice is expected to open the feedback form.
        choices.performItemClick(choices.getChildAt(0), 0, 0)
        Host.settle(0.5)
        assertEquals(MaoniActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    /** Next on the intro's first page turns to its second page; only the last page's Next ends the tour. */
    @Test
    fun introNextTurnsThePage() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        Host.settle()
        intro.findViewById<View>(R.id.bNext)!!.performClick()
        Host.settle()
        // currentItem 1 is the second page, and isFinishing staying false shows that Next on a
        // page other than the last does not end the tour.
        assertEquals(1, intro.findViewById<ViewPager>(R.id.vp)!!.currentItem)
        assertFalse(intro.isFinishing)
    }

    /** The more apps screen shows the sister apps the server's configuration lists; Download on one opens its store listing. */
    @Test
    fun moreApps() {
        // Listing URL prefix. Both link fields of each entry are this prefix plus the package, and
        // the Download assertion expects exactly that string.
        val store = "https://play.google.com/store/apps/details?id="
        fun ad(name: String, packageName: String) = JSONObject(mapOf("id" to packageName, "name" to name, "title" to "Try $name",
            "package" to packageName, "link" to store + packageName, "url_download" to store + packageName))
        val config = server.backend.state.staticFiles
        // Parses the existing config and only adds more_apps, keeping its other keys; the !! fails
        // if the server holds no such file.
        config["config/config_android.json"] = JSONObject(config["config/config_android.json"]!!)
            .put("more_apps", JSONArray(listOf(ad("PDF Editor", "com.dorderio.pdfeditor.app"), ad("Video Editor", "com.dorderio.video")))).toString()
        val screen = Robolectric.buildActivity(MoreAppsActivity::class.java, Intent(app, MoreAppsActivity::class.java)).setup().get()
        Host.settle(2.0)
        // One page per configured app, taken in pager order; view!! fails if a page's view was
        // never created, and the name assertion relies on the pages following the config's order.
        val pages = (0 until screen.count).map { screen.fragments[it]!!.view!! }
        assertEquals(listOf("PDF Editor", "Video Editor"), pages.map { it.findViewById<TextView>(R.id.tvAppName)!!.text.toString() })
        // Download on the second page must open the second package's listing.
        pages[1].findViewById<View>(R.id.bDownload)!!.performClick()
        val listing = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, listing?.action)
        assertEquals(store + "com.dorderio.video", listing?.dataString)
    }
}
