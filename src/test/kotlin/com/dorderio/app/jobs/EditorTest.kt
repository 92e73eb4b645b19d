package com.dorderio.app.jobs

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.flyers.R
import org.rm3l.maoni.ui.MaoniActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest : JobTest() {
    /** A free template of [format] opened in the editor, as the template list opens it (each test its own format: the app's static template cache outlives a test). */
    private fun openEditor(format: String): Pair<org.robolectric.android.controller.ActivityController<DesignEditorActivity>, DesignEditorActivity> {
        Host.signIn(server)
        val templates = pickTemplates(format, "px")
        clickRow(templates, "Free")
        settle(2.0)
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(templates).nextStartedActivity).setup()
        settle(3.0)
        return controller to controller.get()
    }

    @Test
    fun openAndSaveDesign() {
        val (controller, editor) = openEditor("Facebook cover")
        // The template's page is in the editor; leaving it stores the page on the server (with a version)
        assertEquals("Welcome to our page", editor.document.elements.getJSONObject(0).optString("text"))
        editor.onBackPressed()
        settle(2.0)
        val page = server.backend.state.designs.values.single().pages.single()
        assertEquals("Welcome to our page", page.content.getAsJsonArray("elements")[0].asJsonObject["text"].asString)
        assertTrue(server.backend.state.versions.any { it.pageId == page.id })
        assertTrue(editor.isFinishing)
        controller.pause().stop().destroy()
    }

    /** The save failure dialog's Help: the feedback form shows with a screenshot of the editor; sent, the screenshot is uploaded and the ticket's note links it. */
    @Test
    fun saveFailureHelpSendsScreenshot() {
        val (_, editor) = openEditor("Instagram post")
        editor.onHelpClick("timeout", "offline")
        settle(2.0)
        val form = Robolectric.buildActivity(MaoniActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        settle(1.0)
        assertTrue(form.findViewById<CheckBox>(R.id.maoni_include_screenshot)!!.isChecked)
        form.findViewById<EditText>(R.id.maoni_content)!!.setText("The editor could not save my cover after I changed its photo.")
        form.findViewById<View>(R.id.maoni_fab)!!.performClick()
        settle(4.0)
        // The screenshot is on the storage, and the ticket's note gives its address (the app gets a new one when it first fetches the storage key)
        assertTrue(server.backend.state.files.keys.any { it.contains("/crash-screenshots/") && it.endsWith(".png") })
        assertTrue(Regex("screenshot: http\\S+/crash-screenshots/\\S+\\.png").containsMatchIn(server.backend.state.tickets.values.single().notes.single()))
    }
}
