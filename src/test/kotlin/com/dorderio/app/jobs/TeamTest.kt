/*
 * Drives the team, profile and settings screens under Robolectric and checks each outcome in the
 * test server's state, which is always read inside synchronized on its lock. Screens are found by
 * walking the view tree. views collects every view with an id in layout order, and shownEmails
 * maps the address views to strings, so an index found in shownEmails selects the same row's
 * button or checkbox from views. clickDialogRow searches the most recently added dialog fragment
 * for a row's text and clicks that row. open sets the class on whatever intent it is given, so
 * tests can pass a bare Intent or a saved one back in.
 */
package com.dorderio.app.jobs

import android.app.Activity
import android.Manifest
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageView
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.widget.CountryPicker
import org.junit.Assert.assertNotNull
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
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
import org.robolectric.shadows.ShadowToast
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.flyers.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import security.passwordHash

/** The team, invitations, the profile and the settings. */
@RunWith(RobolectricTestRunner::class)
class TeamTest : JobTest() {
    /**
     * Invites two addresses after one refused mixed batch, then removes one of them. Each step
     * checks both the rows shown and the pending invitations the server keeps.
     */
    @Test
    fun inviteAndRevokeTeamMembers() {
        Host.signIn(server, EMAIL, "pro")
        // The first visit makes the shared workspace and shows its invite form
        val team = open(TeamActivity::class.java, Intent())

        // single() asserts that the first visit shows exactly one address field.
        val emails = team.views(R.id.etEmails).single() as TextView
        emails.text = "grace@example.com, alan@example.com, not-an-address"
        team.views(R.id.bInvite).single().performClick()
        Host.settle(2.0)
        // The form checks every address first: one invalid, it says so and sends none
        assertEquals(app.getString(R.string.please_enter_valid_emails_separated_by_comma), ShadowToast.getTextOfLatestToast())
        // Nothing reached the server: validation rejects the whole batch when any address fails.
        assertEquals(emptySet<String>(), invitedEmails())
        emails.text = "grace@example.com, alan@example.com"
        team.views(R.id.bInvite).single().performClick()
        Host.settle(2.0)
        // shownEmails includes the signed-in account's own row; subtracting EMAIL leaves only the
        // invitees, in the order the screen lists them.
        assertEquals(listOf("grace@example.com", "alan@example.com"), team.shownEmails() - EMAIL)
        assertEquals(setOf("grace@example.com", "alan@example.com"), invitedEmails())

        // The index from shownEmails picks the matching Remove button, which relies on the Remove
        // buttons lining up with the address views row by row.
        team.views(R.id.bRemove)[team.shownEmails().indexOf("alan@example.com")].performClick()
        Host.settle(2.0)
        assertEquals(listOf("grace@example.com"), team.shownEmails() - EMAIL)
        assertEquals(setOf("grace@example.com"), invitedEmails())
    }

    /**
     * Shares a design with a joined member through the project's Team up option. Then checks that
     * the server holds exactly that permission and that the checkbox comes back checked when the
     * same screen reopens.
     */
    @Test
    fun shareDesignWithMember() {
        session = Host.signIn(server, EMAIL, "pro")
        open(TeamActivity::class.java, Intent()).finish() // the first visit makes the shared workspace
        // The shared workspace is recognised as the one company that has a parent company; single
        // fails unless the first visit made exactly one.
        val workspace = synchronized(server.backend.state.lock) { server.backend.state.companies.values.single { it.parentCompanies.isNotEmpty() }.id }
        // Inviting the address before the sign-up is what turns the new user into a member of the
        // workspace.
        api("POST", "brand/companies/$workspace/memberships", """{"email":"grace@example.com"}""")
        Host.api(server, "POST", "business/users", """{"email":"grace@example.com","password":"h4sh"}""") // she signs up: a member
        // The returned JSON's id is compared with the stored permission at the end.
        val design = api("POST", "brand/companies/1/designs", """{"format":"instagram_post","name":"Bake sale"}""")
        // The design's options offer "Team up" to a Pro+ user, which opens the team for the design
        val projects = openProjects()
        // Clicks the more button of the first visible row that has one; firstNotNullOf throws if
        // no row has it.
        projects.recyclerView.let { list -> (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.ivProjectMore) } }.performClick()
        settle(1.0)
        val options = projects.requireActivity().supportFragmentManager.fragments.filterIsInstance<ProjectOptions>().single()
        // The option's row is found by its index in items, which assumes the list children follow
        // items' order with all rows laid out.
        options.listView.getChildAt(options.items.indexOf(Action.TEAM_UP)).performClick()
        settle(1.0)
        val team = follow(projects.requireActivity(), TeamActivity::class.java)
        assertEquals("Bake sale", team.project?.title)
        // The intent carries the design, so it is kept to reopen the same team screen later.
        val intent = team.intent
        // Ticks the member's shared box, picked by row index the same way as the Remove button.
        team.views(R.id.cbShared)[team.shownEmails().indexOf("grace@example.com")].performClick()
        Host.settle(2.0)

        val grace = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail("grace@example.com")!!.id }
        // Exactly one permission must exist, pairing this design with the member's user id.
        assertEquals(listOf(design.getLong("id") to grace), synchronized(server.backend.state.lock) { server.backend.state.permissions.values.map { it.designId to it.userId } })
        // A new instance built from the saved intent can only show the box checked if it reads the
        // share back from the server.
        val again = open(TeamActivity::class.java, intent)
        assertTrue((again.views(R.id.cbShared)[again.shownEmails().indexOf("grace@example.com")] as CompoundButton).isChecked)
    }

    /**
     * Fills name and country, picks and crops a non-square picture, and leaves the screen. Then
     * checks the server's details, that the uploaded image is square, and that a new visit shows
     * everything again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the cropper's bitmaps
    fun editProfile() {
        Host.signIn(server, EMAIL)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Writes a 400 by 300 image, so a square upload can only come from the crop step.
        val picture = File(app.cacheDir, "me.png").apply { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
        val profile = open(EditProfileActivity::class.java, Intent())
        profile.findViewById<TextView>(R.id.etFirstName)!!.text = "Augusta"
        profile.findViewById<TextView>(R.id.etLastName)!!.text = "King"
        // The country field is driven by an ACTION_UP touch event rather than a click; the picker
        // it opens is then found as a fragment.
        profile.findViewById<View>(R.id.etCountry)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        Host.settle()
        // Typing part of the name filters the list so the Germany row is present for
        // clickDialogRow.
        profile.supportFragmentManager.fragments.filterIsInstance<CountryPicker>().single().dialog!!.findViewById<TextView>(R.id.etSearch)!!.text = "Germ"
        Host.settle()
        profile.clickDialogRow("Germany")
        // The picture: picked, cropped on the crop screen, uploaded on leaving
        profile.findViewById<View>(R.id.bProfilePicture)!!.performClick()
        // Answers the picker request the button started, handing back the file's URI as the result
        // data.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        Host.settle()
        // The picked image makes the profile start the crop screen for a result; that intent is
        // reused to return the crop's result.
        val cropIntent = shadowOf(profile).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        Host.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the crop window shows after its delay
        crop.findViewById<View>(R.id.bDone)!!.performClick()
        Host.settle()
        // Forwards the crop screen's own result code and data to the profile, as the framework
        // would on return.
        shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // Leaving the screen is what saves the edits and uploads the picture, hence the longer
        // settle.
        profile.onBackPressed()
        Host.settle(3.0)

        assertTrue(profile.isFinishing)
        val details = account().details
        // The country is stored as its code, though the next visit shows the name.
        assertEquals(listOf("Augusta", "DE"), listOf(details["first_name"], details["country_code"]))
        // Finds the stored file whose key ends the saved picture URL; single fails unless exactly
        // one matches.
        val uploaded = synchronized(server.backend.state.lock) { server.backend.state.files.entries.single { details["profile_picture"]!!.endsWith(it.key) }.value.bytes }
        ImageIO.read(uploaded.inputStream()).let { assertEquals(it.width, it.height) } // cropped square as the screen asks
        val again = open(EditProfileActivity::class.java, Intent())
        // A fresh instance shows the values read back, with the country code turned back into its
        // name.
        assertEquals(listOf("Augusta", "King", "Germany"), listOf(R.id.etFirstName, R.id.etLastName, R.id.etCountry).map { again.findViewById<TextView>(it)!!.text.toString() })
        val shown = again.findViewById<ImageView>(R.id.ivProfilePicture)!!
        repeat(20) { if (shown.drawable == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Host.settle(0.5) } } // fetched in the background, delivered in a batch after a delay
        assertNotNull(shown.drawable)
    }

    /** A profile picture the app can't read while storage permission is not granted: the app asks for the permission. */
    @Test
    fun profilePictureAsksForStoragePermission() {
        // Returns a URI for a file that does not exist, so reading the picture fails and the
        // screen must explain that it needs storage permission.
        Host.signIn(server, EMAIL)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val profile = open(EditProfileActivity::class.java, Intent())
        profile.findViewById<View>(R.id.bProfilePicture)!!.performClick()
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        Host.settle()

        assertEquals(app.getString(R.string.image_requires_storage_permission), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** Edit profile, opened from the settings: a language picked there waits for the save with the other edits; a new password is accepted and signs in. */
    @Test
    fun editProfileLanguageAndPassword() {
        Host.signIn(server, EMAIL, password = "secret12")
        // The language picker lists only these stored supported languages, so Deutsch appears as a
        // row.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("prefsKeySupportedLanguages", setOf("en", "de")).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup()
        Host.settle()
        settings.get().findPreference(R.string.key_edit_profile)!!.performClick()
        settings.pause().stop() // the screen it opens covers it
        val profile = follow(settings.get(), EditProfileActivity::class.java)
        profile.findViewById<TextView>(R.id.etFirstName)!!.text = "Augusta"
        profile.findViewById<View>(R.id.etLanguage)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        Host.settle()
        profile.clickDialogRow("Deutsch")
        Host.settle()
        assertEquals("en", account().details["language_code"]) // the settings behind didn't take the pick
        profile.findViewById<TextView>(R.id.etCurrentPassword)!!.text = "secret12"
        profile.findViewById<TextView>(R.id.etPassword)!!.text = "new-secret-34"
        profile.onBackPressed()
        repeat(20) { if (!profile.isFinishing) Host.settle(0.5) } // saved in the background

        assertTrue(profile.isFinishing)
        assertEquals(listOf("Augusta", "de"), account().details.let { listOf(it["first_name"], it["language_code"]) })
        // The login sends the hash of the new password; a token in the reply shows that the server
        // took the change.
        val login = Host.api(server, "POST", "business/users/login", """{"email":"$EMAIL","password":"${passwordHash("new-secret-34")}"}""")
        assertTrue(login.has("token"))
    }

    /**
     * Confirming account deletion signs the user out, starts LandingActivity and marks the
     * server's account deleted.
     */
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

    /**
     * Picks US sizes as the paper unit, then German as the language, and checks both on the server
     * and the unit in the preference summary.
     */
    @Test
    fun settingsChangeUnitsAndLanguage() {
        Host.signIn(server, EMAIL)
        val settings = open(SettingsActivity::class.java, Intent())
        settings.findPreference(R.string.key_paper_measurement_unit)!!.performClick()
        Host.settle()
        settings.clickDialogRow(UnitFilter.US_SIZES.title.toString())
        Host.settle()
        // The unit is saved on the account's first membership under the value us_sizes.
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
        // Takes the dialog fragment added last; the cast fails if the screen is not a
        // FragmentActivity, and the !! calls fail if the dialog or its window is missing.
        val root = (this as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<DialogFragment>().last().dialog!!.window!!.decorView
        // Depth-first search that returns the first TextView whose text equals text exactly,
        // visiting children in order.
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var row = find(root) ?: error("No row $text")
        // Climbs from the matching text to the direct child of the RecyclerView, which is the row
        // that takes the click; without a RecyclerView ancestor the cast to View eventually fails.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }

    /** The signed-in account as the server keeps it. */
    private fun account() = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail(EMAIL)!! }

    /** The e-mail addresses invited to a workspace, as the server keeps them. */
    private fun invitedEmails() = synchronized(server.backend.state.lock) {
        // Only memberships without a user id count: these are invitations not yet taken up, so
        // accepted memberships and the owner's own are left out.
        server.backend.state.memberships.values.filter { it.userId == null }.mapNotNull { it.email }.toSet()
    }

    /** The addresses of the member rows, top to bottom. */
    private fun Activity.shownEmails() = views(R.id.tvEmail).map { (it as TextView).text.toString() }

    /** The views with [id] in this screen, in layout order. */
    private fun Activity.views(id: Int): List<View> {
        val found = ArrayList<View>()
        // Pre-order walk: a parent is added before its children and siblings in child order, which
        // gives the layout order the row-index lookups rely on.
        fun collect(view: View) {
            if (view.id == id) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(window.decorView)
        return found
    }

    /**
     * setClass overrides any component already on the intent, so the caller's intent only has to
     * bring its extras; the settle uses Host's default.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { Host.settle() }

    private companion object {
        const val EMAIL = "ada@example.com"
    }
}
