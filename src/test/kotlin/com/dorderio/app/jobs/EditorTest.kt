package com.dorderio.app.jobs

import com.dorderio.app.Host
import com.dorderio.app.activity.main.DesignEditorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val server = Host.start()

    @After
    fun stop() = server.stop()

    @Test
    fun openAndSaveDesign() {
        Host.signIn(server)
        val templates = pickTemplates("Facebook cover", "px")
        clickRow(templates, "Free")
        settle(2.0)
        val started = shadowOf(templates).nextStartedActivity
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java, started).setup()
        val editor = controller.get()
        settle(3.0)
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
}
