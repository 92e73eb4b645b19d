package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.DragEvent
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
import org.robolectric.shadows.DragEventBuilder
import com.dorderio.app.fragments.ProjectFolders
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProjectsTest : JobTest() {

    /** Project settings: name, description and privacy are saved when the user leaves the screen, and come back from the server. */
    @Test
    fun projectSettings() {
        // The sign-up response becomes the session for later api calls and also goes through the
        // app's login handling, before any screen starts.
        session = api("POST", "business/users", """{"email":"ann@example.com","password":"h4sh"}""").also { app.processLoginResponse(it) }
        val design = api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"Bake sale"}""")
        // The !! fails the test at once if the server's design cannot be turned into a Project.
        val project = api("GET", "brand/companies/1/designs/${design["encoded_id"]}").toProject()!!
        // The screen gets the project as a JSON string under "argProject", so it starts from the
        // server's copy.
        val settings = Robolectric.buildActivity(ProjectSettingsActivity::class.java, Intent(app, ProjectSettingsActivity::class.java).putExtra("argProject", project.toJsonString())).setup().get()
        Host.settle(1.0)
        settings.findViewById<EditText>(R.id.etProjectName)!!.setText("Bake sale 2027")
        settings.findViewById<EditText>(R.id.etProjectDescription)!!.setText("Saturday at ten")
        // The privacy button opens a dialog; the safe calls on the next line skip the click if no
        // dialog or bPublic is found, and the is_public check then fails.
        settings.findViewById<View>(R.id.bPrivacy)!!.performClick()
        (ShadowDialog.getLatestDialog())?.findViewById<View>(R.id.bPublic)?.performClick()
        Host.settle(0.5)
        // Going back is what saves, so the extra settle time lets the save reach the server before
        // it is read back.
        settings.onBackPressed()
        Host.settle(2.0)
        assertTrue(settings.isFinishing)
        val saved = api("GET", "brand/companies/1/designs/${design["encoded_id"]}")
        // All three fields are compared as one list, so a failure shows them side by side.
        assertEquals(listOf("Bake sale 2027", "Saturday at ten", true), listOf(saved["name"], saved["description"], saved["is_public"]))
    }

    /** The PROJECTS tab lists the user's designs; the options of one rename it and archive (delete) it, on the server too. */
    @Test
    fun listAndProjectOptions() {
        session = Host.signIn(server)
        // Bake sale is made before Car wash, and the list is expected newest first.
        for (name in listOf("Bake sale", "Car wash")) api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"$name"}""")
        val projects = openProjects()
        val main = projects.requireActivity() as MainActivity
        val list = projects.recyclerView
        // Only children with a tvTitle count as project rows, so any other views in the list do
        // not shift the indexes.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvTitle) != null }
        fun shown() = shownProjects(projects)
        assertEquals(listOf("Car wash", "Bake sale"), shown())

        // Index 1 is Bake sale, given the order asserted above.
        rows()[1].findViewById<View>(R.id.ivProjectMore)!!.performClick()
        settle(1.0)
        // single() fails if the options sheet is missing or shown twice.
        val options = main.supportFragmentManager.fragments.filterIsInstance<ProjectOptions>().single()
        options.requireView().findViewById<EditText>(R.id.etProjectName)!!.setText("Bake sale 2027")
        // The child index is taken to equal the action's position in items, which holds only while
        // every option is laid out.
        options.listView.getChildAt(options.items.indexOf(Action.ARCHIVE)).performClick()
        settle(1.0)
        // The new name typed into the sheet is already shown before the archive is confirmed.
        assertEquals(listOf("Car wash", "Bake sale 2027"), shown())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1.0)
        assertEquals(listOf("Car wash"), shown())
        // After the confirm, only Car wash is left on the server, not just hidden in the list.
        assertEquals(listOf("Car wash"), synchronized(server.backend.state.lock) { server.backend.state.designs.values.map { it.name } })
    }

    /**
     * "Add folder" of the projects list's create button (offered where the app has no Create tab) makes a folder on the server,
     * which the folder strip shows at once; the strip keeps its folders when the user goes into one and back.
     */
    @Test
    fun createFolder() {
        session = Host.signIn(server)
        // The folder exists on the server before the app loads, so the strip shows it alongside
        // the new one.
        api("POST", "brand/companies/1/designs-folders", """{"name":"Fairs"}""")
        // The served Android config gets navigation.hide_create_tab set to true before the screen
        // opens, which makes the list offer its create button.
        synchronized(server.backend.state.lock) {
            val files = server.backend.state.staticFiles
            files["config/config_android.json"] = JSONObject(files["config/config_android.json"]!!).put("navigation", JSONObject().put("hide_create_tab", true)).toString()
        }
        val projects = openProjects()
        projects.requireView().findViewById<View>(R.id.bCreate)!!.performClick()
        settle(1.0)
        val picker = projects.requireActivity().supportFragmentManager.fragments.filterIsInstance<CreatePicker>().single()
        var item = viewWithText(picker.requireView(), picker.getString(R.string.add_folder))!!
        // Walks up from the label to the view that is a direct child of the RecyclerView, so the
        // click lands on the whole picker row.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        settle(1.0)
        val name = ShadowDialog.getLatestDialog() as AlertDialog
        // android.R.id.input is the text field of the name dialog.
        name.findViewById<EditText>(android.R.id.input)!!.setText("Markets")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2.0)
        // The server keeps creation order: Fairs, then Markets.
        assertEquals(listOf("Fairs", "Markets"), synchronized(server.backend.state.lock) { server.backend.state.folders.values.map { it.name } })
        fun cells() = projects.childFragmentManager.fragments.filterIsInstance<ProjectFolders>().single().recyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        // The names are sorted, so the check does not depend on the order of the strip's cells.
        fun folders() = cells().mapNotNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() }.sorted()
        assertEquals(listOf("Fairs", "Markets"), folders())
        // Going into Fairs and back is the case where the strip must keep both folders.
        cells().first { it.findViewById<TextView>(R.id.tvName)?.text == "Fairs" }.performClick()
        settle(2.0)
        projects.requireActivity().onBackPressed()
        settle(2.0)
        assertEquals(listOf("Fairs", "Markets"), folders())
    }

    /** A design dropped on a folder of the PROJECTS tab moves into it, on the server too; the folder opened lists it. */
    @Test
    fun moveDesignIntoFolder() {
        session = Host.signIn(server)
        val folder = api("POST", "brand/companies/1/designs-folders", """{"name":"Fairs"}""")
        for (name in listOf("Bake sale", "Car wash")) api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"$name"}""")
        val projects = openProjects()
        val folders = projects.childFragmentManager.fragments.filterIsInstance<ProjectFolders>().single()
        // The folder cell is found by its visible name, and single() fails if there is none or
        // more than one.
        val cell = (0 until folders.recyclerView.childCount).map { folders.recyclerView.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvName)?.text == "Fairs" }
        val row = (0 until projects.recyclerView.childCount).map { projects.recyclerView.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvTitle)?.text == "Bake sale" }
        // The long click starts dragging the row.
        row.performLongClick()
        // Window positions of the folder cell and of the list, so the drop point can be expressed
        // in the list's own coordinates.
        val (at, list) = IntArray(2).also { cell.getLocationInWindow(it) } to IntArray(2).also { projects.recyclerView.getLocationInWindow(it) }
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)) // what the system sends the list while the row is dragged onto the folder
            // The drop point is the cell's centre relative to the list: for a cell at (40,300), a
            // list at (0,200) and a cell of 100×80, x = 40 − 0 + 50 = 90 and y = 300 − 200 + 40 =
            // 140.
            projects.recyclerView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(projects.listItems.single { it.title == "Bake sale" })
                .setX(at[0] - list[0] + cell.width / 2f).setY(at[1] - list[1] + cell.height / 2f).build())
        settle(1.0)
        assertEquals(listOf("Car wash"), shownProjects(projects))
        // The moved design's folderId must equal the id the server returned when the folder was
        // made.
        assertEquals(folder.getLong("id"), synchronized(server.backend.state.lock) { server.backend.state.designs.values.single { it.name == "Bake sale" }.folderId })
        // Opening the folder lists only the design that was moved into it.
        cell.performClick()
        settle(1.0)
        assertEquals(listOf("Bake sale"), shownProjects(projects))
    }

    /** A folder of the PROJECTS tab is renamed and removed through its menu, on the server too. */
    @Test
    fun renameAndDeleteFolder() {
        session = Host.signIn(server)
        api("POST", "brand/companies/1/designs-folders", """{"name":"Fairs"}""")
        api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"Bake sale"}""")
        val projects = openProjects()
        fun cells() = projects.childFragmentManager.fragments.filterIsInstance<ProjectFolders>().single().recyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        fun onServer() = synchronized(server.backend.state.lock) { server.backend.state.folders.values.map { it.name } }
        // The cell's menu button opens a popup, and "Edit name" in it turns the name into the
        // etName field.
        cells()[0].findViewById<View>(R.id.bMore)!!.performClick()
        Host.choosePopupItem(app.getString(R.string.edit_name))
        // The field is focused before the text is set, as it would be when a user types.
        cells()[0].findViewById<EditText>(R.id.etName)!!.apply { requestFocus(); setText("Markets") }
        cells()[0].findViewById<View>(R.id.bMore)!!.performClick() // done
        settle(1.0)
        assertEquals(listOf("Markets"), onServer())
        // The cell shows the new name as well as the server storing it.
        assertEquals(listOf("Markets"), cells().map { it.findViewById<TextView>(R.id.tvName)!!.text.toString() })

        cells()[0].findViewById<View>(R.id.bMore)!!.performClick()
        // "Remove" asks for confirmation, which the next line accepts.
        Host.choosePopupItem(app.getString(R.string.remove))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1.0)
        assertEquals(emptyList<String>(), onServer())
        // With no folders left, the strip has no child views at all.
        assertEquals(0, cells().size)
    }

}
