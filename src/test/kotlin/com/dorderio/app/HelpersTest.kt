package com.dorderio.app

import android.content.DialogInterface
import android.graphics.Bitmap
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.YouTubeLinkParser
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.pingForExistingLinkSynchronously
import com.dorderio.core.util.SelectableLinkMovementMethod
import java.net.ServerSocket
import android.view.ContextThemeWrapper
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.ProjectFolders
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.cacheProjectFolders
import com.dorderio.app.utilities.ContactErrorDialog
import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.serialized
import de.greenrobot.event.EventBus
import com.dorderio.flyers.R
import config.AppInfo
import java.util.Locale
import org.jetbrains.anko.appcompat.v7.AppcompatAlertBuilder
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The shared helpers that carry logic, each through a caller in the app. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /** Preferences: the folder list cached by cacheProjectFolders is what ProjectFolders reads back after a restart. */
    @Test
    fun preferencesRoundTrip() {
        val folders = ProjectFolders()
        cacheProjectFolders(folders.folderKey, mutableListOf(ProjectFolder(7, "Flyers", null)))
        Cache.pagesByKey.clear()
        assertEquals(listOf(7L to "Flyers"), folders.cache.map { it.id to it.name })
    }

    /** dp→px: the section headers of ConvertFiles are 60dp high, in pixels of an xhdpi screen. */
    @Test
    fun dpToPx() {
        RuntimeEnvironment.setQualifiers("xhdpi")
        assertEquals(120, ConvertFiles().getHeaderHeight(0))
    }

    /** Formatting with arguments: the error dialog's contact button names the app (ContactErrorDialog). */
    @Test
    fun formattedMessage() {
        val builder = AppcompatAlertBuilder(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        ContactErrorDialog {}.invoke(builder)
        val button = builder.show().getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Contact ${AppInfo.appName()}", button.text.toString())
    }

    /** JSON ↔ object: a font family read from JSON copies itself by a JSON round trip (FontFamily.clone). */
    @Test
    fun jsonRoundTrip() {
        val json = """{"family":"Lato","b":true,"styles":{"Regular":"https://fonts.example/Lato-Regular.ttf","Bold Italic":"https://fonts.example/Lato-BoldItalic.ttf"}}"""
        val family = json.deserialize(FontFamily.FontFamilyTypeToken())!!
        val copy = family.clone()
        assertNotSame(family, copy)
        assertEquals("Lato", copy.familyName)
        assertTrue(copy.selected)
        assertEquals("https://fonts.example/Lato-BoldItalic.ttf", copy.styles["Bold Italic"])
        assertEquals(family.serialized(), copy.serialized())
    }

    /** Locale: the language and country of the user's details become the app's language; the system's stays. */
    @Test
    fun localeFromUserDetails() {
        Cache.setUserDetails(JSONArray("""[{"type":"language_code","content":"de"},{"type":"country_code","content":"at"}]"""), userPrefs())
        try {
            assertEquals(Locale("de", "AT"), getUserLocale())
            assertEquals(Locale.US, getSystemLocale())
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    /** Bitmaps: one ratio crop (CropTransformation) cuts each image by that image's size, and its cache key stays. */
    @Test
    fun cropByRatio() {
        val crop = CropTransformation(0.5f, 0.5f)
        val key = crop.key()
        crop.crop(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), false)
        val second = crop.crop(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), false)
        assertEquals(200 to 100, second.width to second.height)
        assertEquals(key, crop.key())
    }

    /** Pinging a link (pingForExistingLinkSynchronously) whose host refuses the connection answers with a failure code. */
    @Test
    fun pingRefused() {
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(599, pingForExistingLinkSynchronously("http://localhost:$port/design.pdf", 1, "Ping").second)
    }

    /** Links: with linkify, the web addresses of plain text (SelectableLinkMovementMethod) become links that hand over their URL. */
    @Test
    fun linkifyPlainText() {
        val tv = TextView(RuntimeEnvironment.getApplication()).apply { text = "See https://example.com/help" }
        var clicked: String? = null
        SelectableLinkMovementMethod.attach(tv, true) { clicked = it }
        (tv.text as Spanned).getSpans(0, tv.text.length, URLSpan::class.java).single().onClick(tv)
        assertEquals("https://example.com/help", clicked)
    }

    class Received {
        val events = mutableListOf<Event>()

        fun onEvent(event: Event) {
            events += event
        }
    }

    /** A video by its link (YouTubeLinkParser): a YouTube link is handed on as the selected video, other text is refused. */
    @Test
    fun youTubeLink() {
        val received = Received().also { EventBus.getDefault().register(it) }
        try {
            assertEquals(R.string.not_a_valid_youtube_video_link, YouTubeLinkParser("a video"))
            assertNull(YouTubeLinkParser("https://youtu.be/dQw4w9WgXcQ"))
            val event = received.events.single { it.command == "cmdMediaSelected" }
            assertEquals("dQw4w9WgXcQ" to MediaPickingFlow.EDITOR_VIDEO, event.media?.mediaId to event.pickingFlow)
        } finally {
            EventBus.getDefault().unregister(received)
        }
    }
}

