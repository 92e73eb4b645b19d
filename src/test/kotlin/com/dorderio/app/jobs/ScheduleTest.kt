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
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Design
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.core.util.DateSerialization
import com.dorderio.app.OAuth2RedirectActivity
import com.dorderio.app.activity.main.ProjectScheduleComparisonActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.activity.main.SocialTargetPickerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.storeSocialTargets
import com.dorderio.app.widget.ScheduledTimes
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.serialized
import com.dorderio.flyers.R
import com.dorderio.standin.SocialAccount
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.runBlocking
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

    /** The user's accounts on [networks], connected on the server (as its OAuth step connects them), as the app loads them. */
    private fun connect(vararg networks: String): List<SocialTarget> {
        val user = api("GET", "business/users/me").getLong("id")
        synchronized(server.backend.state.lock) {
            networks.forEach { server.backend.state.socialAccounts += SocialAccount(user, it, "$it-ann", "token-$it", server.backend.state.now()) }
        }
        return runBlocking { Cache.loadSocialTargets() }!!
    }

    /** [project]'s first page posted to the user's Pinterest and LinkedIn accounts tomorrow at 10:00 and 12:00, as the scheduler's submit posts it. */
    private fun schedule(project: Project) {
        val times = listOf(10, 12).joinToString { "\"" + DateSerialization.dateFormat.format(Date.from(LocalDate.now().plusDays(1).atTime(it, 0).atZone(ZoneId.systemDefault()).toInstant())) + "\"" }
        val targets = connect("pinterest", "linkedin").joinToString {
            """{"social_network_type":"${it.app.key}","social_network_id":"${it.id}","access_token":{"token":"${it.token}"},"additional_data":{"text":"Our quote","caption":"By us"}}"""
        }
        api("POST", "schedulepost", """{"project_id":"${project.encodedId}","design_id":${project.pages[0].id},"schedule_times":[$times],"targets":[$targets]}""")
    }

    /**
     * A user with the scheduler who has [project]'s page scheduled ([schedule]) starts the app and opens the SCHEDULE tab;
     * the tab lists the post, its networks and time.
     */
    private fun openScheduleTab(project: Project): MainActivity {
        schedule(project)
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
        clickRow(main, "Pinterest, LinkedIn")
        settle(1.0)
        var option = viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(label))!!
        while (option.parent !is RecyclerView) option = option.parent as View
        option.performClick()
        settle(2.0)
    }

    private fun posts() = synchronized(server.backend.state.lock) { server.backend.state.posts.values.toList() }

    /**
     * A user with the scheduler taps the SCHEDULE tab's button, picks a design of two pages and its second page: the post screen
     * opens. Without a time, then without a text, the app says so and sends nothing; a second time too close to the first is
     * refused; the page goes to both accounts at the chosen time.
     */
    @Test
    fun schedulePostToTwoAccounts() {
        val project = signInWithDesign("poster@example.org")
        val page = api("POST", "business/projects/${project.encodedId}/pages", """{"based_on":${project.pages[0].id}}""").getLong("id")
        val accounts = connect("pinterest", "linkedin")
        val tomorrow = LocalDate.now().plusDays(1)

        val main = startAndTapSchedule()
        main.view<View>(R.id.bSchedule).performClick()
        settle(2.0)
        clickRow(main, project.title)
        settle(2.0)
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv)!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle(1.0)
        val post = follow(main, SchedulePostActivity::class.java)
        assertEquals(page, post.project.pages[post.intent.getIntExtra("index", -1)].id)

        post.view<View>(R.id.bSubmit).performClick()
        assertEquals(app.getString(R.string.add_day_and_hour), ShadowToast.getTextOfLatestToast())
        // Both accounts come back from the accounts picker, as it returns them
        post.onActivityResult(9104, Activity.RESULT_OK, Intent().putExtra("TARGETS", accounts.toSet().serialized()))
        for (minute in listOf(0, 30)) {
            post.view<View>(R.id.bAdd).performClick()
            post.onDateSet(null, tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
            post.onTimeSet(null, 10, minute)
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("120"))
        post.view<View>(R.id.bSubmit).performClick()
        assertTrue(app.getString(R.string.must_not_be_empty) in texts(post.window.decorView))
        Host.settle(1.0)
        assertEquals(emptyList<Any>(), posts())

        post.view<EditText>(R.id.etText).setText("Our quote")
        post.view<View>(R.id.bSubmit).performClick()
        Host.settle(3.0)
        assertTrue(post.isFinishing)
        val time = tomorrow.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        synchronized(server.backend.state.lock) {
            val posts = server.backend.state.posts.values
            assertEquals(setOf("pinterest" to time, "linkedin" to time), posts.map { it.network to it.scheduleTime }.toSet())
            assertEquals(setOf(page), posts.map { it.designId }.toSet())
            assertEquals(setOf("Our quote"), posts.map { it.additionalData.get("text").asString }.toSet())
        }
    }

    /**
     * From a new post the user opens the accounts picker: the account connected before shows and the user picks it;
     * then the user connects Pinterest through the browser, which comes back picked; both go back to the post, which goes
     * out from the Pinterest account the server connected.
     */
    @Test
    fun connectAndPickAccounts() {
        val project = signInWithDesign("picker@example.org")
        val linkedIn = connect("linkedin").single()
        storeSocialTargets(listOf(linkedIn))
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(app, SchedulePostActivity::class.java)
            .putExtra("argProject", project.serialized()).putExtra("index", 0)).setup().get()
        Host.settle(1.0)
        // The accounts row ends with the add button
        val rows = post.view<RecyclerView>(R.id.rv)
        rows.findViewHolderForAdapterPosition(rows.adapter!!.itemCount - 1)!!.itemView.performClick()
        val picker = follow(post, SocialTargetPickerActivity::class.java)
        assertEquals(listOf(linkedIn), picker.items)
        clickRow(picker, linkedIn.name)

        // Pinterest: the browser signs the user in there, and the network sends it back to the app with a code
        clickRow(picker, "Pinterest")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bLogin)!!.performClick()
        val state = shadowOf(picker).nextStartedActivity.data!!.getQueryParameter("state")
        Robolectric.buildActivity(OAuth2RedirectActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse(app.getString(R.string.pinterest_redirect_scheme) + "://authorize?code=c1&state=$state"))).setup()
        repeat(20) { if (picker.items.none { it.app == App.PINTEREST }) settle(0.5) } // the account is read from the server in the background
        val connected = synchronized(server.backend.state.lock) { server.backend.state.socialAccounts.single { it.app == "pinterest" } }
        val pinterest = picker.items.single()
        assertEquals(App.PINTEREST to connected.accountId, pinterest.app to pinterest.id)

        // Back, as Android ends a screen started for a result (Robolectric's back of a task's first screen doesn't)
        picker.finish()
        post.onActivityResult(9104, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(setOf(linkedIn, pinterest), post.targets)
        val tomorrow = LocalDate.now().plusDays(1)
        post.view<View>(R.id.bAdd).performClick()
        post.onDateSet(null, tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
        post.onTimeSet(null, 10, 0)
        post.view<EditText>(R.id.etText).setText("Our quote")
        post.view<View>(R.id.bSubmit).performClick()
        repeat(20) { if (!post.isFinishing) Host.settle(0.5) }
        assertEquals(setOf("linkedin" to linkedIn.id, "pinterest" to connected.accountId), posts().map { it.network to it.networkId }.toSet())
    }

    /** The user picks an account for a new post: the accounts row shows it, not only the add button. */
    @Test
    fun pickedAccountShows() {
        val project = signInWithDesign("row@example.org")
        val accounts = connect("linkedin")
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(app, SchedulePostActivity::class.java)
            .putExtra("argProject", project.serialized()).putExtra("index", 0)).setup().get()
        Host.settle(1.0)
        post.onActivityResult(9104, Activity.RESULT_OK, Intent().putExtra("TARGETS", accounts.toSet().serialized()))
        Host.settle(1.0)
        assertTrue(post.view<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(0) is SchedulePostActivity.TargetHolder)
    }

    /** The user moves the first of two times past the second: a time then too close to it is refused, and the post goes out at the two times. */
    @Test
    fun editTimePastTheNext() {
        val project = signInWithDesign("mover@example.org")
        val accounts = connect("linkedin")
        val tomorrow = LocalDate.now().plusDays(1)
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(app, SchedulePostActivity::class.java)
            .putExtra("argProject", project.serialized()).putExtra("index", 0)).setup().get()
        Host.settle(1.0)
        post.onActivityResult(9104, Activity.RESULT_OK, Intent().putExtra("TARGETS", accounts.toSet().serialized()))
        fun pick(hour: Int) = post.run { onDateSet(null, tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth); onTimeSet(null, hour, 0) }
        for (hour in listOf(10, 14)) { post.view<View>(R.id.bAdd).performClick(); pick(hour) }
        settle(1.0)
        post.supportFragmentManager.fragments.filterIsInstance<ScheduledTimes>().single().recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        pick(18)
        post.view<View>(R.id.bAdd).performClick()
        pick(19)

        post.view<EditText>(R.id.etText).setText("Our quote")
        post.view<View>(R.id.bSubmit).performClick()
        repeat(20) { if (!post.isFinishing) Host.settle(0.5) }
        val times = listOf(14, 18).map { tomorrow.atTime(it, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        assertEquals(times.toSet(), posts().map { it.scheduleTime }.toSet())
    }

    /** The SCHEDULE tab lists the user's scheduled post: one row for the page, with its networks and its time. */
    @Test
    fun scheduledPostsTab() {
        val main = openScheduleTab(signInWithDesign("tab@example.org"))
        val list = main.currentFragment!!.requireView()
        assertTrue(texts(list).toString(), viewWithText(list, "Pinterest, LinkedIn") != null)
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
        assertEquals(List(4) { "Our new quote" }, posts().map { it.additionalData.get("text").asString })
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
        assertTrue(shown.toString(), app.getString(R.string.no_scheduled_posts_yet) in shown && "Pinterest, LinkedIn" !in shown)
    }

    /** From the SCHEDULE tab the user posts the post now: its times move to now, and the tab shows it sent; deleted then, none of it is left. */
    @Test
    fun postScheduledPostNow() {
        val main = openScheduleTab(signInWithDesign("now@example.org"))
        choose(main, R.string.post_now)
        assertTrue(posts().all { it.scheduleTime <= System.currentTimeMillis() })
        assertTrue(texts(main.currentFragment!!.requireView()).contains(app.getString(R.string.sent)))
        choose(main, R.string.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2.0)
        assertEquals(emptyList<Any>(), posts())
    }

    /** The device turns while the post's options are open, then the user picks Post now: the post goes out now. */
    @Test
    fun postNowAfterRotation() {
        val project = signInWithDesign("turn@example.org")
        schedule(project)
        val landing = Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().also { settle(1.0) }
        screen.get().view<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.SCHEDULE.indexInDisplayed).performClick()
        settle(2.0)
        clickRow(screen.get(), "Pinterest, LinkedIn")
        settle(1.0)
        screen.recreate()
        settle(2.0)
        var option = viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.post_now))!!
        while (option.parent !is RecyclerView) option = option.parent as View
        option.performClick()
        settle(2.0)
        assertTrue(posts().all { it.scheduleTime <= System.currentTimeMillis() })
    }

    /**
     * The user edits a page that is scheduled (the PROJECTS tab opens it in the editor) and leaves the editor: the comparison
     * of the post with the page opens, and its Update (all posts, then done) renews the posts' images.
     */
    @Test
    fun updatePostsAfterEditingPage() {
        val project = signInWithDesign("updater@example.org")
        schedule(project)
        val images = posts().map { it.postImage }
        val projects = openProjects()
        clickRow(projects.requireActivity(), project.title)
        settle(2.0)
        val editor = follow(projects.requireActivity(), DesignEditorActivity::class.java).also { settle(2.0) }
        editor.view<View>(R.id.bTextsP).performClick()
        settle(2.0)
        clickRow(editor, app.getString(R.string.add_heading))
        repeat(20) { if (editor.document.changed || editor.isEditorAwaitingSave) settle(0.5) } // autosaved (leaving during a save asks first)
        editor.onBackPressed()
        repeat(20) { if (shadowOf(editor).peekNextStartedActivity() == null) settle(0.5) } // saved, then the posts fetched
        val comparison = follow(editor, ProjectScheduleComparisonActivity::class.java)
        repeat(2) { comparison.view<View>(R.id.bSubmit).performClick(); settle(1.0) }
        repeat(20) { if (!comparison.isFinishing) settle(0.5) }
        assertTrue(comparison.isFinishing)
        assertTrue(posts().map { it.postImage }.none { it in images })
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
