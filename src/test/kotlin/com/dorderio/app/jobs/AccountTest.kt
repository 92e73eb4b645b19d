package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.JobTest
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.startScreen
import com.dorderio.app.Host
import com.dorderio.app.LandingActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.GuestActivity
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.model.Cache
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userToken
import com.dorderio.flyers.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import security.passwordHash
import java.net.HttpURLConnection
import java.net.URL

/** Issues 8 and 10: signing in, registering, the password reset, guests, staying signed in, the account setup, credit incentives. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : JobTest() {
    @Test
    fun registerSignOutAndSignIn() {
        assertEquals(MainActivity::class.java, register().javaClass)
        val account = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail(EMAIL)!! }
        assertEquals("Ada", account.details["first_name"])
        // userId is the id the app stored, so matching the server's id shows the app kept the
        // registration reply.
        assertEquals(account.id.toString(), userId)

        val settings = open(SettingsActivity::class.java, Intent())
        settings.findPreference(R.string.key_log_out)!!.performClick()
        Host.settle()
        assertFalse(isLoggedIn)

        // After log-out the settings screen starts the landing page, which next picks up and
        // builds.
        val again = next(settings) as LandingActivity
        again.type(R.id.etEmail, EMAIL)
        again.click(R.id.bAuthenticateEmail)
        val login = next(again) as LoginActivity
        login.type(R.id.etPassword, PASSWORD)
        login.click(R.id.bLogin)
        assertEquals(MainActivity::class.java, next(login).javaClass)
        assertEquals(account.id.toString(), userId)
    }

    @Test
    fun wrongPasswordAndEmptyEmailShowTheAppsErrors() {
        createAccount()
        val landing = launch()
        landing.click(R.id.bAuthenticateEmail)
        // With an empty address the landing page stays open and shows the error on the field's
        // TextInputLayout.
        assertEquals(app.getString(R.string.please_enter_your_email), landing.errorOf(R.id.etEmail))

        // This signIn opens LoginActivity directly with the address in its extra, rather than
        // going through the landing page.
        val login = signIn("not-the-password")
        assertEquals(app.getString(R.string.incorrect_password), login.errorOf(R.id.etPassword))
        assertFalse(isLoggedIn)
    }

    @Test
    fun resetPassword() {
        createAccount()
        val landing = launch()
        landing.type(R.id.etEmail, EMAIL)
        landing.click(R.id.bAuthenticateEmail)
        val login = next(landing) as LoginActivity
        login.click(R.id.bForgotPassword)
        // Once forgot-password is chosen, the same login button sends the reset request. The check
        // uses startsWith so that text after the string resource may vary.
        login.click(R.id.bLogin)
        assertNotNull(server.resetToken(EMAIL))
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.startsWith(app.getString(R.string.we_have_sent_an_email_to_your_specified_address_etc)))
    }

    @Test
    fun continueAsGuest() {
        val landing = launch()
        landing.type(R.id.etEmail, EMAIL)
        landing.click(R.id.bAuthenticateEmail)
        // The address is unknown to the server here, so the landing page opens the register
        // screen.
        val register = next(landing)
        register.click(R.id.bExplore)
        val guest = next(register) as GuestActivity
        // The Create screen, with the templates of the shared catalogue
        assertEquals(listOf("Grand Opening", "Summer Sale"), shownTemplates(guest.supportFragmentManager.findFragmentById(R.id.container) as Create))
        assertFalse(isLoggedIn)
    }

    @Test
    fun silentSignInAfterA403() {
        createAccount()
        next(signIn(PASSWORD))
        val token = userToken
        // Marks the server's sessions expired, so the app's next request fails. The checks below
        // show that the app signed in again with a new token and went on signed in.
        server.expireSessions()

        open(SettingsActivity::class.java, Intent())
        assertTrue(isLoggedIn)
        assertNotEquals(token, userToken)
        // getValue throws when the token has no session, so this also proves the server issued the
        // new token.
        synchronized(server.backend.state.lock) { assertFalse(server.backend.state.sessions.getValue(userToken).expired) }
    }

    @Test
    fun accountSetup() {
        val setup = next(register()) as AccountSetupActivity
        val nextButton = setup.findViewById<View>(R.id.bNext)!!
        // Next stays disabled until a general-use option is picked.
        assertFalse(nextButton.isEnabled)
        setup.click(R.id.rbPersonal)
        assertTrue(nextButton.isEnabled)
        setup.click(R.id.bNext)
        setup.click(R.id.cbPartyPlanning)
        setup.click(R.id.cbFamily)
        setup.click(R.id.bNext)

        assertTrue(setup.isFinishing)
        // Copies the maps while holding the lock, so the assertions run on a snapshot outside it.
        val account = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail(EMAIL)!!.let { HashMap(it.details) to HashMap(it.detailLists) } }
        assertEquals("personal", account.first["dorderio_general_use"])
        assertEquals(listOf("party_planning", "family"), account.second["dorderio_specific_use"]) // both uses ticked
        // The app caches each detail type as a list, so the single general-use answer is its first
        // element.
        assertEquals("personal", Cache.userDetails!!["dorderio_general_use"]!!.first())
    }

    /**
     * After the account setup's last question (the app's look), the next start tells what the setup gave, and the drawer
     * offers the credit step left, the e-mail validation, which opens it.
     */
    @Test
    fun drawerOffersTheCreditStepLeft() {
        val main = register() as MainActivity
        val setup = next(main) as AccountSetupActivity
        setup.click(R.id.rbPersonal)
        setup.click(R.id.bNext)
        setup.click(R.id.cbFamily)
        setup.click(R.id.bNext)
        // Opens the theme dialog directly instead of through the setup's own flow.
        main.startScreen(DialogScreen.SETUP_APP_THEME)
        Host.settle()
        val theme = ShadowDialog.getLatestDialog() as AlertDialog
        theme.findViewById<RadioButton>(R.id.rbLight)!!.isChecked = true
        theme.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(2.0)

        // A fresh MainActivity instance plays the app's next start.
        val again = open(MainActivity::class.java, Intent()) // the next start
        Host.settle(2.0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() // what the setup gave
        shadowOf(again).clickMenuItem(R.id.profile)
        repeat(5) { again.window.decorView.draw(Canvas(Bitmap.createBitmap(360, 760, Bitmap.Config.ARGB_8888))); settle(0.2) } // the drawer slides in as the screen draws
        val more = again.findViewById<TextView>(R.id.bMoreCredit)!!
        assertEquals(app.getString(R.string.validate_email), more.text.toString())
        more.performClick()
        Host.settle()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.bClose)) // the validation dialog
    }

    /** A credit incentive's link opens its step: the account setup, or the e-mail validation, whose message the server sends. */
    @Test
    fun incentivesOpenTheirSteps() {
        Host.signIn(server, EMAIL)
        // Opens RedirectActivity with the incentive deep link and returns the screen it starts.
        fun claim(incentive: String) = next(open(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://go/incentive/$incentive"))))
        // The setup link reaches AccountSetupActivity through one more screen, so next is applied
        // to the screen that claim returns.
        assertEquals(AccountSetupActivity::class.java, next(claim("setup")).javaClass)

        claim("validate")
        val validation = ShadowDialog.getLatestDialog() as AlertDialog
        validation.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Resend
        fun token() = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail(EMAIL)!!.validationToken }
        // Polls up to 20 times at 0.5 s, about 10 s, settling only while the token is still
        // missing.
        repeat(20) { if (token() == null) Host.settle(0.5) } // sent in the background
        // Calling the validation path on the server stands in for the user following the link in
        // the message.
        Host.api(server, "GET", "validate/${token()}") // the message's link
        validation.findViewById<View>(R.id.bClose)!!.performClick()
        val validated = app.getString(R.string.validation_success)
        // Waits up to about 10 s for the success toast, which appears after closing the dialog.
        repeat(20) { if (ShadowToast.getTextOfLatestToast() != validated) Host.settle(0.5) }
        assertEquals(validated, ShadowToast.getTextOfLatestToast())
    }

    /** A client saved as a freelancer (an empty company size) opens the business set-up again: it shows. */
    @Test
    fun businessSetupOpensAgainWithoutACompanySize() {
        createAccount()
        synchronized(server.backend.state.lock) {
            // Edits the stored details before signing in, so the login reply carries the empty
            // company size.
            server.backend.state.accountByEmail(EMAIL)!!.details.putAll(mapOf("dorderio_general_use" to "clients", "company_status" to "freelancer", "company_size" to ""))
        }
        val main = next(signIn(PASSWORD)) as MainActivity
        main.startScreen(DialogScreen.SETUP_BUSINESS)
        Host.settle()
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.cvBusinessSetup)!!.isShown)
    }

    @Test
    fun socialSignIn() {
        // Google's sign-in screen answers as the SDK's does: the picked account (read by the SDK's own reader of its stored
        // form, zab) in the result of the app's request 801 (GoogleAuthentication.startSignIn)
        val google = GoogleSignInAccount.zab(JSONObject().put("id", "g-7").put("tokenId", "google-id-token").put("email", EMAIL)
            .put("givenName", "Ada").put("familyName", "Lovelace").put("obfuscatedIdentifier", "g-7")
            .put("expirationTime", "4102444800").put("grantedScopes", JSONArray()).toString())
        val answer = Intent().putExtra("googleSignInAccount", google)
        val landing = launch() as LandingActivity
        // Feeds the result straight to the landing page under request code 801, skipping the
        // Google screen.
        landing.onActivityResult(801, Activity.RESULT_OK, answer)
        assertEquals(MainActivity::class.java, next(landing).javaClass)
        val account = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail(EMAIL)!! }
        // Social sign-in stores the provider and its account id on the server account.
        assertEquals("google" to "g-7", account.authType to account.authId)
        assertEquals("Ada", account.details["first_name"])
        assertEquals(account.id.toString(), userId)

        val settings = open(SettingsActivity::class.java, Intent())
        settings.findPreference(R.string.key_log_out)!!.performClick()
        Host.settle()
        val again = next(settings) as LandingActivity
        // Repeating the same answer after log-out must reach the same account, which the unchanged
        // userId confirms.
        again.onActivityResult(801, Activity.RESULT_OK, answer)
        assertEquals(MainActivity::class.java, next(again).javaClass)
        assertEquals(account.id.toString(), userId)
    }

    /** Registers [EMAIL] from the landing page; the screen the registration opens. */
    private fun register(): Activity {
        val landing = launch()
        landing.type(R.id.etEmail, EMAIL)
        landing.click(R.id.bAuthenticateEmail)
        val register = next(landing) as RegisterActivity
        register.type(R.id.etName, "Ada Lovelace")
        register.type(R.id.etPassword, PASSWORD)
        register.click(R.id.bRegister)
        // Returns whatever screen the registration opens; the tests above expect MainActivity, and
        // it in turn starts AccountSetupActivity.
        return next(register)
    }

    /** Registers [EMAIL] with [PASSWORD] on the server, as the register screen does. */
    private fun createAccount() {
        val body = JSONObject().put("email", EMAIL).put("password", passwordHash(PASSWORD)).put("first_name", "Ada")
            .put("language_code", "en").put("country_code", "GB").toString()
        // Posts over a real connection to server.url, unlike Host.api, which calls the handler
        // directly, and expects 201 Created.
        val connection = URL(server.url + "api/business/users").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(201, connection.responseCode)
    }

    /** The e-mail sign-in screen, as the landing page opens it for a known address, after signing in with [password]. */
    private fun signIn(password: String): LoginActivity {
        val login = open(LoginActivity::class.java, Intent().putExtra("item", EMAIL))
        login.type(R.id.etPassword, password)
        login.click(R.id.bLogin)
        return login
    }

    /** The app as the launcher starts it. */
    private fun launch(): Activity = open(LandingActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * setClass replaces the intent's component with type, so an intent taken from next is rebuilt
     * with its own class; the settle lets the screen's first requests answer.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { Host.settle() }

    /** The screen [from] opened last (waiting up to 10 s for the server's answers), started with its intent. */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): Activity {
        // Checks intents started by the activity first, then by the application. null.also {
        // settle } yields null, so the search keeps going for up to 20 tries of 0.5 s.
        val intent = (0 until 20).firstNotNullOfOrNull { shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: null.also { Host.settle(0.5) } }
            ?: error("${from.javaClass.simpleName} opened nothing")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id)!!.setText(text)

    /** The error the field [id] shows on its TextInputLayout. */
    private fun Activity.errorOf(id: Int) = (findViewById<View>(id)!!.parent.parent as TextInputLayout).error?.toString()

    private fun Activity.click(id: Int) {
        // Every click settles the looper, so callers can read the outcome straight away.
        findViewById<View>(id)!!.performClick()
        Host.settle()
    }

    private companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "analytical-engine"
    }
}
