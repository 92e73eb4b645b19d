/*
 * A sign-in screen with two modes sharing one set of views: email-and-password sign in, and a
 * password reset that hides the password field and the forgot-password button. forgotPassword
 * switches into reset mode by swapping the main button's text, spacing and click listener, and
 * tryPopCurrentScreen switches back on back navigation. Which mode is active is read from view
 * visibility, so onSaveInstanceState stores it and onCreate restores it. In reset mode the email
 * is posted as a form to the "resetpassword" endpoint, and the reply picks a success alert, a
 * check-your-email alert, a support report or a generic alert.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Dorderio
import com.dorderio.app.SignInActivity
import com.dorderio.app.initSignIn
import com.dorderio.app.readyToSignIn
import com.dorderio.app.canRestoreSignIn
import com.dorderio.app.prefilledEmail
import com.dorderio.app.signInWithEmail
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.alertDoneOption
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.reportToSupport
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.signIn
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.onImeAction as onImeDone
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setInputEnabled
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.textString as textValue
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import config.AppInfo as AppInfoProvider
import com.dorderio.flyers.R.id.bForgotPassword
import com.dorderio.flyers.R.id.bLogin
import com.dorderio.flyers.R.id.etEmail
import com.dorderio.flyers.R.id.etPassword
import com.dorderio.flyers.R.id.tilPassword
import okhttp3.FormBody
import org.json.JSONObject
import resources.getString as formatResource
import resources.getString as stringResource
import ui.clearError
import ui.showError

class LoginActivity : SignInActivity() {

    override val layoutId: Int
        get() = R.layout.activity_login

    /**
     * Errors from the previous attempt are cleared first so they don't stay on screen. Only an
     * empty password is checked here; the email is checked through the callbacks of
     * signInWithEmail.
     */
    private fun login() {
        setOf(etEmail, etPassword).forEach { id ->
            findViewById<TextInputEditText>(id).clearError()
        }

        if (findViewById<TextInputEditText>(etPassword).textValue().isEmpty()) {
            findViewById<TextInputEditText>(etPassword).showError(R.string.please_enter_password)
        } else if (readyToSignIn()) {
            val email: String = findViewById<TextInputEditText>(etEmail).textValue()
            val pwd: String = findViewById<TextInputEditText>(etPassword).textValue()

            // An empty error string means no email was typed; any other value means it is
            // malformed. The email field is re-enabled because a prefilled email disables it in
            // onCreateView, and the user must be able to correct it.
            signInWithEmail(email, pwd, onInvalidEmail = { emailError ->
                findViewById<TextInputEditText>(etEmail).showError(
                    if (emailError.isEmpty()) R.string.please_enter_your_email else R.string.please_enter_a_valid_email_address
                )
                findViewById<TextInputEditText>(etEmail).isEnabled = true
            }, onEmailNotFound = { _ ->
                findViewById<TextInputEditText>(etEmail).showError(R.string.email_not_found)
                findViewById<TextInputEditText>(etEmail).isEnabled = true
            }, onIncorrectPassword = { _ ->
                findViewById<TextInputEditText>(etPassword).showError(R.string.incorrect_password)
            })
        }
    }

    /**
     * Back handling runs in order: the base class first, then any fragment on the back stack
     * (returns false), then leaving reset mode, and last the default cleanup.
     */
    override fun tryPopCurrentScreen(): Boolean {
        if (super.tryPopCurrentScreen())
            return true

        if (supportFragmentManager.backStackEntryCount > 0)
            return false

        // Reset mode is recognised by the password layout being GONE, which only forgotPassword
        // sets here.
        if (canRestoreSignIn() && findViewById<TextInputLayout>(tilPassword).visibility == View.GONE) {
            setTitle(R.string.sign_in)
            findViewById<TextInputLayout>(tilPassword).visibility = View.VISIBLE
            findViewById<Button>(bForgotPassword).visibility = View.VISIBLE
            // The button is rebound to the sign-in handle because forgotPassword bound it to the
            // reset-password handle.
            signIn.button.signIn.set(findViewById<View>(bLogin))
            (findViewById<Button>(bLogin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            findViewById<Button>(bLogin).setText(R.string.sign_in)
            // Replaces the reset-password listener so the button signs in again.
            findViewById<Button>(bLogin).setOnClickListener { login() }
            return true
        }

        setProgressVisibility(View.GONE)

        // Consent is requested only when not in offline mode.
        if (!isOfflineMode)
            provideUserConsent(false)

        return false
    }

    override fun finish() {
        // The debug flag and the activity callback are cleared only when the flag is set.
        if (Dorderio.debugFlag) {
            Dorderio.debugFlag = false
            Dorderio.activityCallback = null
        }

        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.sign_in)

        // A saved state takes precedence over the intent extra. On recreation getBoolean returns
        // false for a missing key, so the intent is read only on first creation; for example a
        // first launch with the extra set to true opens straight in reset mode.
        if (savedInstanceState?.getBoolean("FORGOT_PASSWORD") ?: intent.getBooleanExtra("FORGOT_PASSWORD", false))
            forgotPassword()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        initSignIn()
        signIn.button.signIn.set(findViewById<View>(bLogin))
        signIn.button.forgotPassword.set(findViewById<View>(bForgotPassword))
        signIn.textField.email.set(findViewById<View>(etEmail))
        signIn.textField.password.set(findViewById<View>(etPassword))

        // A non-empty prefilled email locks the email field. Only on first creation, once the
        // field is laid out, the keyboard opens 100 ms later on the password field, or on the
        // email field if the email is empty.
        prefilledEmail?.let { email ->
            findViewById<TextInputEditText>(etEmail).setText(email)

            if (email.isNotEmpty())
                findViewById<TextInputEditText>(etEmail).isEnabled = false

            if (savedInstanceState == null)
                findViewById<TextInputEditText>(if (email.isEmpty()) etEmail else etPassword).onLaidOut {
                    runDelayed(100L) { showKeyboard(this) }
                }
        }

        // The IME action triggers the button's current listener, so in reset mode it sends the
        // reset request instead of signing in.
        findViewById<TextInputEditText>(etPassword).onImeDone { findViewById<Button>(bLogin).callOnClick() }
        findViewById<Button>(bLogin).setOnClickListener { login() }

        findViewById<Button>(bForgotPassword).setOnClickListener {
            forgotPassword()
        }
    }

    /**
     * Both fields are toggled together, depending on the flag passed in.
     */
    override fun onLoginCancelled(enabled: Boolean) {
        findViewById<TextInputEditText>(etEmail).setInputEnabled(enabled)
        findViewById<TextInputEditText>(etPassword).setInputEnabled(enabled)
    }

    override fun onEventMainThread(event: Event) {
        // The "cmdContinueWithEmail" command closes this screen; every other event goes to the
        // base class.
        if (event.command == "cmdContinueWithEmail")
            finish()
        else
            super.onEventMainThread(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A hidden forgot-password button means reset mode, and that is stored under the key
        // onCreate reads.
        outState.putBoolean("FORGOT_PASSWORD", findViewById<Button>(bForgotPassword).visibility != View.VISIBLE)
    }

    /**
     * Turns the screen into reset mode. The email field is re-enabled even when it was prefilled
     * and locked.
     */
    fun forgotPassword() {
        setTitle(R.string.forgot_password)
        findViewById<TextInputEditText>(etEmail).isEnabled = true
        findViewById<TextInputLayout>(tilPassword).visibility = View.GONE
        findViewById<Button>(bForgotPassword).visibility = View.GONE
        signIn.button.resetPassword.set(findViewById<View>(bLogin))
        (findViewById<Button>(bLogin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = findViewById<Button>(bForgotPassword).paddingBottom
        findViewById<Button>(bLogin).setText(R.string.reset_password)
        findViewById<Button>(bLogin).setOnClickListener {
            findViewById<TextInputEditText>(etEmail).clearError()

            findViewById<TextInputEditText>(etEmail).textValue().let { email ->
                if (email.isValidEmail()) {
                    setProgressVisibility(View.VISIBLE)

                    // Form fields: the address to reset, an empty "submit" field and "app" set to
                    // "1".
                    val body = FormBody.Builder()
                        .add("emailAddress", email)
                        .add("submit", "")
                        .add("app", "1")
                        .build()
                    // The request is sent with authenticate = true. The ok callback always hides
                    // the progress first, then picks one of three branches from the reply.
                    FirestarterK<JSONObject>(
                        this, "resetpassword", body, authenticate = true,
                        ok = { response ->
                            setProgressVisibility(View.GONE)

                            if (response.result?.optString("type") == "success") {
                                // The flag is set only when it is exactly false.
                                if (GoogleAuthentication.showResetPasswordOption == false)
                                    GoogleAuthentication.showResetPasswordOption = true

                                alertCompat("${stringResource(R.string.we_have_sent_an_email_to_your_specified_address_etc)}\n${stringResource(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder)}") {
                                    positiveButton(android.R.string.ok) {}
                                }.showSafely()
                            } else if (response.result != null) {
                                // A reply that parsed but whose "type" is not "success" asks the
                                // user to check the address they typed.
                                alertCompat(R.string.have_your_entered_your_email_correctly_q, R.string.hmm) {
                                    positiveButton(android.R.string.ok) { }
                                }.showSafely()
                            } else {
                                // With no parsed result, a status from 400 to 500 inclusive, while
                                // the flag is still false, sets both flags and reports to support.
                                // For example, status 404 is reported as "email_sign_in_404". Any
                                // other case gets the generic alert.
                                if (GoogleAuthentication.showResetPasswordOption == false && response.status in 400..500) {
                                    GoogleAuthentication.showResetPasswordOption = true
                                    GoogleAuthentication.showContactSupportOption = true
                                    reportToSupport("email_sign_in_${response.status}", formatResource(R.string.could_not_connect_to_s_servers, AppInfoProvider.instance.appName))
                                } else
                                    alertDoneOption()
                            }
                        }
                    )
                } else
                    findViewById<TextInputEditText>(etEmail).showError(R.string.please_enter_a_valid_email_address)
            }
        }
    }
}
