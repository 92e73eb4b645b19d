package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.Host
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.JobTest
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.model.UnitFilter
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.standin.AccountStatus
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.flyers.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Issue 20: the team, invitations, the profile and the settings. */
@RunWith(RobolectricTestRunner::class)
class TeamTest : JobTest() {
    @Test
    fun inviteAndRevokeTeamMembers() {
        Host.signIn(server, EMAIL, "pro")
        // The first visit makes the shared workspace, the next one shows its invite form
        open(TeamActivity::class.java, Intent()).finish()
        val team = open(TeamActivity::class.java, Intent())

        (team.views(R.id.etEmails).single() as TextView).text = "grace@example.com, alan@example.com, not-an-address"
        team.views(R.id.bInvite).single().performClick()
        Host.settle(2.0)
        assertEquals(listOf("grace@example.com", "alan@example.com"), team.shownEmails() - EMAIL)
        assertEquals(setOf("grace@example.com", "alan@example.com"), invitedEmails())

        team.views(R.id.bRemove)[team.shownEmails().indexOf("alan@example.com")].performClick()
        Host.settle(2.0)
        assertEquals(listOf("grace@example.com"), team.shownEmails() - EMAIL)
        assertEquals(setOf("grace@example.com"), invitedEmails())
    }

    @Test
    fun editProfile() {
        Host.signIn(server, EMAIL)
        val profile = open(EditProfileActivity::class.java, Intent())
        profile.findViewById<TextView>(R.id.etFirstName)!!.text = "Augusta"
        profile.findViewById<TextView>(R.id.etLastName)!!.text = "King"
        profile.onBackPressed()
        Host.settle(2.0)

        assertTrue(profile.isFinishing)
        assertEquals("Augusta", account().details["first_name"])
        val again = open(EditProfileActivity::class.java, Intent())
        assertEquals("Augusta", again.findViewById<TextView>(R.id.etFirstName)!!.text.toString())
        assertEquals("King", again.findViewById<TextView>(R.id.etLastName)!!.text.toString())
    }

    @Test
    fun deleteAccount() {
        Host.signIn(server, EMAIL)
        val settings = open(SettingsActivity::class.java, Intent())
        settings.findPreference(R.string.key_delete_account)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(2.0)

        assertFalse(isLoggedIn)
        assertEquals(LandingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(AccountStatus.DELETED, account().status)
    }

    @Test
    fun settingsChangeUnitsAndLanguage() {
        Host.signIn(server, EMAIL)
        val settings = open(SettingsActivity::class.java, Intent())
        settings.findPreference(R.string.key_paper_measurement_unit)!!.performClick()
        Host.settle()
        settings.clickDialogRow(UnitFilter.US_SIZES.title.toString())
        Host.settle()
        assertEquals("us_sizes", synchronized(server.backend.state.lock) { server.backend.state.membershipsOf(account()).first().paperMeasureUnit })
        assertEquals(UnitFilter.US_SIZES.title.toString(), settings.findPreference(R.string.key_paper_measurement_unit)!!.summary.toString())

        // The language picker lists the languages the server supports (kept at sign-in); the one picked goes to the account
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("prefsKeySupportedLanguages", setOf("en", "de")).commit()
        settings.findPreference(R.string.key_change_language)!!.performClick()
        Host.settle()
        settings.clickDialogRow("Deutsch")
        Host.settle()
        assertEquals("de", account().details["language_code"])
    }

    /** Taps the row showing [text] in the list of the dialog this screen shows last. */
    private fun Activity.clickDialogRow(text: String) {
        val root = (this as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<DialogFragment>().last().dialog!!.window!!.decorView
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var row = find(root) ?: error("No row $text")
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }

    /** The signed-in account as the server keeps it. */
    private fun account() = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail(EMAIL)!! }

    /** The e-mail addresses invited to a workspace, as the server keeps them. */
    private fun invitedEmails() = synchronized(server.backend.state.lock) {
        server.backend.state.memberships.values.filter { it.userId == null }.mapNotNull { it.email }.toSet()
    }

    /** The addresses of the member rows, top to bottom. */
    private fun Activity.shownEmails() = views(R.id.tvEmail).map { (it as TextView).text.toString() }

    /** The views with [id] in this screen, in layout order. */
    private fun Activity.views(id: Int): List<View> {
        val found = ArrayList<View>()
        fun collect(view: View) {
            if (view.id == id) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(window.decorView)
        return found
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { Host.settle() }

    private companion object {
        const val EMAIL = "ada@example.com"
    }
}
