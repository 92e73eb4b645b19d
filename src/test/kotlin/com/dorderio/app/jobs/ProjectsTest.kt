package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.BottomTab
import com.dorderio.app.Host
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.utilities.processLoginResponse
import com.dorderio.app.utilities.toProject
import com.dorderio.flyers.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val server = Host.start()
    private val app = RuntimeEnvironment.getApplication()
    private var session: JSONObject? = null

    @After
    fun stop() = server.stop()

    /** A call to the stand-in server's API host, as the signed-in user once there is a [session]. */
    private fun api(method: String, path: String, body: String? = null): JSONObject {
        val auth = session?.let { mapOf("authorization" to "Basic " + java.util.Base64.getEncoder().encodeToString("${it["token"]}:${it["hash"]}".toByteArray())) }.orEmpty()
        val reply = server.backend.handle(method, "/api/$path", null, auth + ("content-type" to "application/json"), body?.toByteArray() ?: ByteArray(0), server.url)
        return JSONObject(String(reply.body).ifEmpty { "{}" })
    }

    /** Project settings: name, description and privacy are saved when the user leaves the screen, and come back from the server. */
    @Test
    fun projectSettings() {
        session = api("POST", "business/users", """{"email":"ann@example.com","password":"h4sh"}""").also { app.processLoginResponse(it) }
        val design = api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"Bake sale"}""")
        val project = api("GET", "brand/companies/1/designs/${design["encoded_id"]}").toProject()!!
        val settings = Robolectric.buildActivity(ProjectSettingsActivity::class.java, Intent(app, ProjectSettingsActivity::class.java).putExtra("argProject", project.toJsonString())).setup().get()
        Host.settle(1.0)
        settings.findViewById<EditText>(R.id.etProjectName)!!.setText("Bake sale 2027")
        settings.findViewById<EditText>(R.id.etProjectDescription)!!.setText("Saturday at ten")
        settings.findViewById<View>(R.id.bPrivacy)!!.performClick()
        (ShadowDialog.getLatestDialog())?.findViewById<View>(R.id.bPublic)?.performClick()
        Host.settle(0.5)
        settings.onBackPressed()
        Host.settle(2.0)
        assertTrue(settings.isFinishing)
        val saved = api("GET", "brand/companies/1/designs/${design["encoded_id"]}")
        assertEquals(listOf("Bake sale 2027", "Saturday at ten", true), listOf(saved["name"], saved["description"], saved["is_public"]))
    }

    /** The PROJECTS tab lists the user's designs; the options of one rename it and archive (delete) it, on the server too. */
    @Test
    fun listAndProjectOptions() {
        session = Host.signIn(server)
        for (name in listOf("Bake sale", "Car wash")) api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"$name"}""")
        val main = follow(Robolectric.buildActivity(LandingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { settle(3.0) }, MainActivity::class.java)
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.getViewAtPosition(BottomTab.PROJECTS.indexInDisplayed).performClick()
        settle(2.0)
        val list = (main.currentFragment as UserProjects).recyclerView
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun shown() = rows().map { it.findViewById<TextView>(R.id.tvTitle)!!.text.toString() }
        assertEquals(listOf("Car wash", "Bake sale"), shown())

        rows()[1].findViewById<View>(R.id.ivProjectMore)!!.performClick()
        settle(1.0)
        val options = main.supportFragmentManager.fragments.filterIsInstance<ProjectOptions>().single()
        options.requireView().findViewById<EditText>(R.id.etProjectName)!!.setText("Bake sale 2027")
        options.listView.getChildAt(options.items.indexOf(Action.ARCHIVE)).performClick()
        settle(1.0)
        assertEquals(listOf("Car wash", "Bake sale 2027"), shown())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1.0)
        assertEquals(listOf("Car wash"), shown())
        assertEquals(listOf("Car wash"), synchronized(server.backend.state.lock) { server.backend.state.designs.values.map { it.name } })
    }
}
