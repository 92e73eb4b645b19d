package com.dorderio.app.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.BottomTab
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Design
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.core.util.DateSerialization
import com.dorderio.app.OAuth2RedirectActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.activity.main.SocialTargetPickerActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.storeSocialTargets
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.serialized
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScheduleTest : JobTest() {
    /** Signs [email] in with the scheduler ("pro") and makes a design on the stand-in, as the app's project list gives it. */
    private fun signInWithDesign(email: String): Project {
        session = Host.signIn(server, email, "pro")
        val company = api("GET", "business/users/me").getLong("company_id")
        val template = synchronized(server.backend.state.lock) { server.backend.state.templates.values.first { it.name == "Quote of the Day" }.encodedId }
        return api("POST", "brand/companies/$company/designs", """{"template":"$template"}""").toString().deserialize(object : TypeToken<Project>() {})!!
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    /**
     * A user with the scheduler who has [project]'s page posted to Twitter and LinkedIn tomorrow at 10:00 (as the scheduler's
     * submit posts it) starts the app and opens the SCHEDULE tab; the tab lists the post, its networks and time.
     */
    private fun openScheduleTab(project: Project): MainActivity {
        val time = DateSerialization.dateFormat.format(Date.from(LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()))
        val targets = listOf("twitter" to "tw1", "linkedin" to "li1").joinToString { (network, id) ->
            """{"social_network_type":"$network","social_network_id":"$id","access_token":{"token":"t"},"additional_data":{"text":"Our quote"}}"""
        }
        api("POST", "schedulepost", """{"project_id":"${project.encodedId}","design_id":${project.pages[0].id},"schedule_times":["$time"],"targets":[$targets]}""")
        val main = startAndTapSchedule()
        assertEquals(Screen.SCHEDULE, main.currentFragment?.screenInfo)
        return main
    }

    /** The signed-in user starts the app and taps the SCHEDULE tab of its main screen. */
    private fun startAndTapSchedule(): MainActivity {
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        main.view<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.SCHEDULE.indexInDisplayed).performClick()
        settle(2.0)
        return main
    }

    /** Taps the scheduled post on the SCHEDULE tab and then the option [label] of those it offers. */
    private fun choose(main: MainActivity, label: Int) {
        clickRow(main, "Twitter, LinkedIn")
        settle(1.0)
        var option = viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(label))!!
        while (option.parent !is RecyclerView) option = option.parent as View
        option.performClick()
        settle(2.0)
    }

    private fun posts() = synchronized(server.backend.state.lock) { server.backend.state.posts.values.toList() }

    /** A user with the scheduler schedules a page to two accounts at a chosen time; a second time too close to the first is refused. */
    @Test
    fun schedulePostToTwoAccounts() {
        val project = signInWithDesign("poster@example.org")
        val twitter = SocialTarget(App.TWITTER, "tw1", "Ann on Twitter", token = "t1")
        val linkedIn = SocialTarget(App.LINKEDIN, "li1", "Ann on LinkedIn", token = "t2")
        val tomorrow = LocalDate.now().plusDays(1)

        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(app, SchedulePostActivity::class.java)
            .putExtra("argProject", project.serialized()).putExtra("index", 0).putExtra("DATE", tomorrow)).setup().get()
        Host.settle(1.0)
        // Both accounts come back from the accounts picker, as it returns them
        post.onActivityResult(9104, Activity.RESULT_OK, Intent().putExtra("TARGETS", setOf(twitter, linkedIn).serialized()))
        for (minute in listOf(0, 30)) {
            post.view<View>(R.id.bAdd).performClick()
            post.onDateSet(null, tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
            post.onTimeSet(null, 10, minute)
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("120"))
        post.view<EditText>(R.id.etText).setText("Our quote")
        post.view<View>(R.id.bSubmit).performClick()
        Host.settle(3.0)
        assertTrue(post.isFinishing)
        val time = tomorrow.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        synchronized(server.backend.state.lock) {
            val posts = server.backend.state.posts.values
            assertEquals(setOf("twitter" to time, "linkedin" to time), posts.map { it.network to it.scheduleTime }.toSet())
            assertEquals(setOf("Our quote"), posts.map { it.additionalData.get("text").asString }.toSet())
        }
    }

    /**
     * From a new post the user opens the accounts picker: the account connected before shows and the user picks it;
     * then the user connects Pinterest through the browser, which comes back picked; both go back to the post.
     */
    @Test
    fun connectAndPickAccounts() {
        val project = signInWithDesign("picker@example.org")
        val twitter = SocialTarget(App.TWITTER, "tw1", "Ann on Twitter", token = "t1")
        storeSocialTargets(listOf(twitter))
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(app, SchedulePostActivity::class.java)
            .putExtra("argProject", project.serialized()).putExtra("index", 0)).setup().get()
        Host.settle(1.0)
        // The accounts row ends with the add button
        val rows = post.view<RecyclerView>(R.id.rv)
        rows.findViewHolderForAdapterPosition(rows.adapter!!.itemCount - 1)!!.itemView.performClick()
        val picker = follow(post, SocialTargetPickerActivity::class.java)
        assertEquals(listOf(twitter), picker.items)
        clickRow(picker, "Ann on Twitter")

        // Pinterest: the browser signs the user in there, and the network sends it back to the app with a code
        clickRow(picker, "Pinterest")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bLogin)!!.performClick()
        val state = shadowOf(picker).nextStartedActivity.data!!.getQueryParameter("state")
        Robolectric.buildActivity(OAuth2RedirectActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse(app.getString(R.string.pinterest_redirect_scheme) + "://authorize?code=c1&state=$state"))).setup()
        settle(2.0)
        assertEquals("pinterest", synchronized(server.backend.state.lock) { server.backend.state.socialAccounts.single().app })
        val pinterest = picker.items.single()
        assertEquals(App.PINTEREST, pinterest.app)

        // Back, as Android ends a screen started for a result (Robolectric's back of a task's first screen doesn't)
        picker.finish()
        post.onActivityResult(9104, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(setOf(twitter, pinterest), post.targets)
    }

    /** The SCHEDULE tab lists the user's scheduled post: one row for the page, with its networks and its time. */
    @Test
    fun scheduledPostsTab() {
        val main = openScheduleTab(signInWithDesign("tab@example.org"))
        val list = main.currentFragment!!.requireView()
        assertTrue(texts(list).toString(), viewWithText(list, "Twitter, LinkedIn") != null)
        assertTrue(texts(list).toString(), viewWithText(list, Design.formatDateTime(Date(posts().first().scheduleTime), true)) != null)
    }

    /** From the SCHEDULE tab the user edits the post's text: both networks' posts get the new text. */
    @Test
    fun editScheduledPost() {
        val main = openScheduleTab(signInWithDesign("editor@example.org"))
        choose(main, R.string.edit)
        val post = follow(main, SchedulePostActivity::class.java)
        post.view<EditText>(R.id.etText).setText("Our new quote")
        post.view<View>(R.id.bSubmit).performClick()
        settle(2.0)
        assertTrue(post.isFinishing)
        assertEquals(listOf("Our new quote", "Our new quote"), posts().map { it.additionalData.get("text").asString })
    }

    /** From the SCHEDULE tab the user deletes the post and confirms: it is gone from the server and the tab. */
    @Test
    fun deleteScheduledPost() {
        val main = openScheduleTab(signInWithDesign("deleter@example.org"))
        choose(main, R.string.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2.0)
        assertEquals(emptyList<Any>(), posts())
        val shown = texts(main.currentFragment!!.requireView())
        assertTrue(shown.toString(), app.getString(R.string.no_scheduled_posts_yet) in shown && "Twitter, LinkedIn" !in shown)
    }

    /** From the SCHEDULE tab the user posts the post now: its time moves to now, and the tab shows it sent. */
    @Test
    fun postScheduledPostNow() {
        val main = openScheduleTab(signInWithDesign("now@example.org"))
        choose(main, R.string.post_now)
        assertTrue(posts().all { it.scheduleTime <= System.currentTimeMillis() })
        assertTrue(texts(main.currentFragment!!.requireView()).contains(app.getString(R.string.sent)))
    }

    /** A user whose plan leaves the scheduler out taps the SCHEDULE tab: the unlock screen opens, and its button the upgrade. */
    @Test
    fun unlockScheduler() {
        Host.signIn(server, "video@example.org", "video")
        val unlock = follow(startAndTapSchedule(), UnlockSchedulerActivity::class.java)
        unlock.view<View>(R.id.bUpgrade).performClick()
        settle(1.0)
        assertEquals(UpgradeActivity::class.java.name, shadowOf(unlock).nextStartedActivity?.component?.className)
    }
}
