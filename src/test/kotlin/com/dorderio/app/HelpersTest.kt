package com.dorderio.app

import android.content.DialogInterface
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
import com.dorderio.flyers.R
import config.AppInfo
import java.util.Locale
import org.jetbrains.anko.appcompat.v7.AppcompatAlertBuilder
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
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
}
