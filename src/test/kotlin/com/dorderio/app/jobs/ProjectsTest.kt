package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.utilities.processLoginResponse
import com.dorderio.app.utilities.toProject
import com.dorderio.flyers.R
import org.junit.Assert.assertEquals
import androidx.recyclerview.widget.RecyclerView
import dialogs.CreatePicker
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProjectsTest : JobTest() {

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
        val projects = openProjects()
        val main = projects.requireActivity() as MainActivity
        val list = projects.recyclerView
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvTitle) != null }
        fun shown() = shownProjects(projects)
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

    /** "Add folder" of the projects list's create button (offered where the app has no Create tab) makes a folder on the server. */
    @Test
    fun createFolder() {
        session = Host.signIn(server)
        synchronized(server.backend.state.lock) {
            val files = server.backend.state.staticFiles
            files["config/config_android.json"] = JSONObject(files["config/config_android.json"]!!).put("navigation", JSONObject().put("hide_create_tab", true)).toString()
        }
        val projects = openProjects()
        projects.requireView().findViewById<View>(R.id.bCreate)!!.performClick()
        settle(1.0)
        val picker = projects.requireActivity().supportFragmentManager.fragments.filterIsInstance<CreatePicker>().single()
        var item = viewWithText(picker.requireView(), picker.getString(R.string.add_folder))!!
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        settle(1.0)
        val name = ShadowDialog.getLatestDialog() as AlertDialog
        name.findViewById<EditText>(android.R.id.input)!!.setText("Fairs")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2.0)
        assertEquals(listOf("Fairs"), synchronized(server.backend.state.lock) { server.backend.state.folders.values.map { it.name } })
    }
}
