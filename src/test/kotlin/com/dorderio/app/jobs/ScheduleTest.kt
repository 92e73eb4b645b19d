package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Host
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
import com.dorderio.standin.StandInServer
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server: StandInServer = Host.start()

    @After
    fun stop() = server.stop()

    /** Signs [email] in with the scheduler ("pro") and makes a design on the stand-in, as the app's project list gives it. */
    private fun signInWithDesign(email: String): Project {
        val login = Host.signIn(server, email, "pro")
        val auth = mapOf("authorization" to "Basic " + Base64.getEncoder().encodeToString("${login["token"]}:${login["hash"]}".toByteArray()))
        fun call(method: String, path: String, body: String = "") = String(server.backend.handle(method, path, null, auth, body.toByteArray(), server.url).body)
        val company = JSONObject(call("GET", "/api/business/users/me")).getLong("company_id")
        val template = synchronized(server.backend.state.lock) { server.backend.state.templates.values.first { it.name == "Quote of the Day" }.encodedId }
        return call("POST", "/api/brand/companies/$company/designs", """{"template":"$template"}""").deserialize(object : TypeToken<Project>() {})!!
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    /** A user with the scheduler schedules a page to two accounts at a chosen time; a second time too close to the first is refused. */
    @Test
    fun schedulePostToTwoAccounts() {
        val project = signInWithDesign("poster@example.org")
        val twitter = SocialTarget(App.TWITTER, "tw1", "Ann on Twitter", token = "t1")
        val linkedIn = SocialTarget(App.LINKEDIN, "li1", "Ann on LinkedIn", token = "t2")
        val tomorrow = LocalDate.now().plusDays(1)

        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(context, SchedulePostActivity::class.java)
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
        val post = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent(context, SchedulePostActivity::class.java)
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
            Uri.parse(context.getString(R.string.pinterest_redirect_scheme) + "://authorize?code=c1&state=$state"))).setup()
        settle(2.0)
        assertEquals("pinterest", synchronized(server.backend.state.lock) { server.backend.state.socialAccounts.single().app })
        val pinterest = picker.items.single()
        assertEquals(App.PINTEREST, pinterest.app)

        // Back, as Android ends a screen started for a result (Robolectric's back of a task's first screen doesn't)
        picker.finish()
        post.onActivityResult(9104, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(setOf(twitter, pinterest), post.targets)
    }
}
