package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Host
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The visible texts under [view]. */
internal fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The view under [root] that shows [text]. */
internal fun viewWithText(root: View, text: String): View? = when {
    root is TextView && root.text?.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
    else -> null
}

/** Clicks the list row that shows [text]. */
internal fun clickRow(activity: Activity, text: String) {
    var view = viewWithText(activity.window.decorView, text) ?: error("No \"$text\" on screen: ${texts(activity.window.decorView)}")
    while (view.parent !is RecyclerView) view = view.parent as View
    view.performClick()
}

/** Opens the create-from-format screen for [units], picks the format [format] and gives the template list of it. */
internal fun pickTemplates(format: String, vararg units: String): PickTemplateActivity {
    val formats = Robolectric.buildActivity(FormatSelectionActivity::class.java, Intent().putExtra("UNITS", arrayOf(*units))).setup().get()
    settle(3.0)
    clickRow(formats, format)
    return follow(formats, PickTemplateActivity::class.java).also { settle(3.0) }
}

@RunWith(RobolectricTestRunner::class)
class CreateTest {
    private val server = Host.start()

    @After
    fun stop() = server.stop()

    @Test
    fun createFromTemplate() {
        Host.signIn(server)
        val templates = pickTemplates("Instagram post", "px")
        clickRow(templates, "Free")
        settle(2.0)
        val design = server.backend.state.designs.values.single()
        assertEquals(server.backend.state.formats.values.first { it.key == "instagram_post" }.id, design.formatId)
        val editor = shadowOf(templates).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)
        assertTrue(editor.getStringExtra("argProject")!!.contains(design.encodedId))
    }
}
