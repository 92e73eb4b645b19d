/*
 * Runs the registration screen, both for email sign-up and for Google or Facebook sign-up.
 * onCreateView hands every form view to the matching holder in register and prefills the email. It
 * also chooses where the keyboard opens and hides the consent rows until a password is typed in
 * cautious mode. The email form is checked on the device first; signUp's callback result then goes
 * to FirestarterK on "business/users", and the HTTP status picks success, retry through sign-in,
 * or an error. For social sign-ups, isCautious decides between forwarding to
 * SocialRegisterActivity with the consent choices and signing in directly after asking for
 * language and country.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.SignInActivity
import com.dorderio.app.initSignIn
import com.dorderio.app.prefilledEmail
import com.dorderio.app.signUp
import com.dorderio.app.signInWithEmailFallback
import com.dorderio.app.onLoginFailed
import com.dorderio.app.handleExistingAccount
import com.dorderio.app.onLoginSuccessful
import com.dorderio.app.signInFailed
import com.dorderio.app.showSignInError
import com.dorderio.app.requestLanguageAndCountry
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.isCautious
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.register
import com.dorderio.app.utilities.clearCookies as trash
import com.dorderio.app.activity.main.RegisterForm as Registration
import com.dorderio.app.utilities.userLocale
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.canBeFocused
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.textString
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import config.ConfigLoader as ApiConfig
import ui.clearError
import logging.log
import logging.logAsNonFatal as logAsNonFatalException
import logging.logException
import ui.showError as showSoftError
import kotlinx.android.synthetic.main.activity_register.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import resources.getString

/**
 * Also acts as the Registration form, so the shared registration helpers can reach this screen's
 * views and callbacks through asSignInActivity.
 */
class RegisterActivity : SignInActivity(), Registration {
    override fun asSignInActivity(): SignInActivity = this

    override val layoutResId get() = R.layout.activity_register

    /**
     * Each of these getters calls findViewById on every access instead of caching, so it always
     * returns the view in the current layout.
     */
    override val registerButton get() = findViewById<Button>(R.id.bRegister)
    override val emailNotificationsCheckBox get() = findViewById<com.dorderio.core.view.CheckBox>(R.id.cbEmailNotifications)
    override val termsCheckBox get() = findViewById<com.dorderio.core.view.CheckBox>(R.id.cbTerms)
    override val termsTextView get() = findViewById<com.dorderio.core.view.TextView>(R.id.tvTerms)
    override val termsLayout get() = findViewById<LinearLayout>(R.id.llTerms)
    override val privacyCheckBox get() = findViewById<com.dorderio.core.view.CheckBox>(R.id.cbPrivacy)
    override val privacyTextView get() = findViewById<com.dorderio.core.view.TextView>(R.id.tvPrivacy)
    override val privacyLayout get() = findViewById<LinearLayout>(R.id.llPrivacy)
    override val languageInput get() = findViewById<TextInputEditText>(R.id.etLanguage)
    override val countryInput get() = findViewById<TextInputEditText>(R.id.etCountry)

    /**
     * The debug flag and activity callback are reset only when the debug flag was set, and always
     * before the activity actually finishes.
     */
    override fun finish() {
        if (Dorderio.debugFlag) {
            Dorderio.debugFlag = false
            Dorderio.activityCallback = null
        }

        super.finish()
    }

    // Lifecycle
    override fun onSaveInstanceState(outState: Bundle) {
        // Registration state is written into the same bundle before the superclass saves its own
        // state.
        saveRegistrationState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Sign-in setup runs before setupRegistration, and both run before any view is bound or
        // prefilled below.
        initSignIn()
        setupRegistration(savedInstanceState)

        // Every button, checkbox and text field is handed to its holder in register, so the
        // language and country inputs are stored as well.
        register.button.signInGoogle.set(googleSignInButton)
        register.button.signInFacebook.set(facebookSignInButton)
        register.button.register.set(bRegister)
        register.checkBox.emailNotifications.set(emailNotificationsCheckBox)
        register.checkBox.terms.set(termsCheckBox)
        register.checkBox.privacy.set(privacyCheckBox)
        register.textField.email.set(etEmail)
        register.textField.password.set(etPassword)
        register.textField.name.set(etName)
        register.textField.language.set(languageInput)
        register.textField.country.set(countryInput)

        // prefilledEmail is read once into a local so the null checks below work on one value; an
        // empty string still gets written into etEmail.
        val email = prefilledEmail

        if (email != null)
            etEmail.setText(email)

        // Only on first creation and not after a restore: a non-empty prefilled email moves focus
        // to the name field, otherwise to the email field, and the keyboard opens 100 ms after
        // that view is laid out.
        if (savedInstanceState == null) {
            (if (email != null && email.isNotEmpty())
                etName
            else
                etEmail).onLaidOut {
                runDelayed(100L) { showKeyboard(this) }
            }
        }

        // The terms and privacy rows start hidden whenever the password is empty or cautious mode
        // is off; outside cautious mode nothing below shows them again.
        if (etPassword.textString.isEmpty() || !isCautious) {
            termsLayout.visibility = View.GONE
            privacyLayout.visibility = View.GONE
        }

        // The Explore button, which opens GuestActivity, is shown only when isDorderioFlyr is set.
        if (isDorderioFlyr) {
            bExplore.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    log("Explore")
                    startActivity<GuestActivity>()
                }
            }
        }

        if (isCautious) {
            tvDisclaimer.visibility = View.GONE

            // A hidden Explore button becomes INVISIBLE instead of staying GONE, so it keeps its
            // space in the layout.
            if (bExplore.visibility != View.VISIBLE)
                bExplore.visibility = View.INVISIBLE

            // The first non-empty password shows the email, terms and privacy options; clearing
            // the field later does not hide them again.
            etPassword.addTextChangeListener { s, _, _, _ ->
                if (s.isNotEmpty()) {
                    emailNotificationsCheckBox.visibility = View.VISIBLE
                    termsLayout.visibility = View.VISIBLE
                    privacyLayout.visibility = View.VISIBLE
                }
            }
        }

        // The keyboard action on the password field opens the country picker dialog instead of
        // submitting.
        etPassword.onImeAction {
            showDialogFactory(DialogScreen.COUNTRY_PICKER)
        }
    }

    override fun onEventMainThread(event: Event) {
        // The registration handler sees each event before the superclass handler does.
        handleRegistrationEvent(event)
        super.onEventMainThread(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.register)
    }

    /**
     * Only focusability is toggled, for the five text inputs; the buttons and checkboxes are not
     * touched.
     */
    override fun setFieldsEnabled(enable: Boolean) {
        etName.canBeFocused = enable
        etEmail.canBeFocused = enable
        etPassword.canBeFocused = enable
        languageInput.canBeFocused = enable
        countryInput.canBeFocused = enable
    }

    /**
     * Email registration: every field is checked before returning, so all errors show at once, and
     * the request is sent only when none were found.
     */
    override fun registerWith(languageCode: String, countryCode: String, dorderioLogin: Boolean) {
        loginInProgress = true

        for (view in arrayOf<TextView>(etName, etEmail, etPassword))
            view.clearError()

        val name = etName.textString
        val email = etEmail.textString
        val password = etPassword.textString
        val provider = email.substringAfter('@')
        var errorShown = false

        if (name.isEmpty()) {
            etName.showSoftError(R.string.please_enter_a_name)
            errorShown = true
        }

        if (!email.isValidEmail) {
            etEmail.showSoftError(R.string.please_enter_a_valid_email_address)
            errorShown = true
        } else if (Dorderio.emailBlacklist?.contains(provider) == true) {
            Analytics.event("blacklisted_provider", mapOf("provider" to provider))
            etEmail.showSoftError(R.string.please_enter_a_valid_email_address)
            errorShown = true
        }

        // Passwords need at least 8 characters; the same 8 fills the placeholder in the message,
        // which is then capitalized for the user's locale.
        if (password.length < 8) {
            etPassword.showSoftError(R.string.at_least_d_characters.getString(8).capitalize(userLocale))
            errorShown = true
        }

        if (!errorShown) {
            setProgressVisibility(View.VISIBLE)
            // The name is split on spaces: "Ann Marie Lee" gives first name "Ann" and last name
            // "Lee", dropping the middle part; "Ann" alone gives a null last name.
            val firstName = name.substringBefore(' ')

            signUp(
                    firstName = firstName,
                    lastName = if (firstName.length != name.length) name.substringAfterLast(' ') else null,
                    email = email,
                    password = password,
                    languageCode = languageCode,
                    countryCode = countryCode,
                    firstLogin = dorderioLogin
            ) {
                // The codes passed in are saved first. The locals below then shadow them with the
                // tags of the language and country inputs, and processLoginInfo receives those tag
                // values.
                saveLanguageAndCountry(languageCode, countryCode)
                val languageCode = languageInput.tag.toString()
                val countryCode = countryInput.tag.toString()

                // Errors are not handled automatically here but fall through to the status checks
                // below, and failed requests are retried.
                FirestarterK<JSONObject>(this, "business/users", it, ApiConfig.baseUrl, true, retryOnError = true, handleErrorsManually = true) {
                    val info = it.result
                    val response = it.status
                    val context = applicationContext

                    // Only status 200 or 201 with a non-null body counts as success; any other
                    // combination, including a success status with no body, goes to the error
                    // branch.
                    if (info != null && (response == 200 || response == 201)) {
                        // Login info is processed off the main thread, and success is reported
                        // back on the UI thread only after it finishes.
                        doAsync {
                            try {
                                processLoginInfo(
                                        context,
                                        info,
                                        password,
                                        registration = true,
                                        showProgressInPlacards = true,
                                        languageCode = languageCode,
                                        countryCode = countryCode
                                )
                                uiThread { it.onLoginSuccessful("email", isRegistration = true) }
                            } catch (e: Throwable) {
                                logException(6, e)
                                val desc = "Failed to parse response from registration: ${it.status} - $info"
                                Exception(desc).logAsNonFatalException()
                                context.trash()

                                uiThread {
                                    it.signInFailed(
                                            provider = "email",
                                            loginType = "android_error",
                                            email = email,
                                            isRegistration = true,
                                            name = firstName,
                                            error = e
                                    )
                                }
                            }
                        }
                    } else {
                        fun showError() {
                            showSignInError("email", info, response, email, isRegistration = true, name = firstName)
                        }

                        // Any status from 400 to 500 inclusive turns the contact-support option
                        // on, but only if it is currently false.
                        if (GoogleAuthentication.showContactSupportOption == false && response in 400..500)
                            GoogleAuthentication.showContactSupportOption = true

                        setProgressVisibility(View.GONE)

                        when {
                            // For 409 or 401, a sign-in with the same credentials is tried unless
                            // the message mentions "delet". A missing body or message also leads
                            // to that attempt; if the account is not found, a contact-support
                            // dialog is shown.
                            response == 409 || response == 401 ->
                                if (info?.optString("message")?.contains("delet", ignoreCase = true) != true)
                                    signInWithEmailFallback(email, password, firstName, onNotFound = {
                                        onLoginFailed(provider = "email", isRegistration = true)
                                        Exception("Email login 404 after register 409 after login 404").logAsNonFatalException()
                                        showContactErrorDialog("email_sign_in_404_after_register_409")
                                    }) {
                                        handleExistingAccount("email", email)
                                    }
                                else {
                                    showError()
                                }

                            // Only this exact server message becomes an error on the email field;
                            // every other case goes to the generic sign-in error.
                            response == 400 && info?.optString("message") == "Not a valid email" -> {
                                onLoginFailed(provider = "email", isRegistration = true)
                                etEmail.showSoftError(R.string.please_enter_a_valid_email_address)
                            }

                            else -> showError()
                        }
                    }
                }
            }
        }
    }

    /**
     * In cautious mode, the Facebook data, consent checkbox states and language and country tags
     * are forwarded to SocialRegisterActivity. Otherwise the user is asked for language and
     * country and then signed in directly with isRegistration set to false.
     */
    override fun registerWith(token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean) {
        if (isCautious) {
            setProgressVisibility(View.GONE)
            startActivity<SocialRegisterActivity>(
                "FACEBOOK_TOKEN" to token,
                "EMAIL" to email,
                "ENTERED_CUSTOM_EMAIL" to enteredCustomEmail,
                "FIRST_NAME" to firstName,
                "LAST_NAME" to lastName,
                "REDIRECT_FROM_GUEST_MODE" to signOutPending,
                "CONSENT_EMAIL" to emailNotificationsCheckBox.isChecked,
                "CONSENT_TERMS" to termsCheckBox.isChecked,
                "CONSENT_PRIVACY" to privacyCheckBox.isChecked,
                "language_code" to languageInput.tag.toString(),
                "country_code" to countryInput.tag.toString()
            )
        } else {
            requestLanguageAndCountry(email) { languageCode, countryCode ->
                signInWithFacebook(
                        token,
                        email,
                        firstName,
                        lastName,
                        enteredCustomEmail,
                        isRegistration = false,
                        languageCode = languageCode,
                        countryCode = countryCode,
                        consentEmail = emailNotificationsCheckBox.isChecked
                )
            }
        }
    }

    /**
     * Google follows the same two paths as Facebook. Asking for language and country needs the
     * account email, and the !! there throws if the account has none.
     */
    override fun registerWith(googleAccount: GoogleSignInAccount) {
        if (isCautious) {
            setProgressVisibility(View.GONE)
            startActivity<SocialRegisterActivity>(
                "GOOGLE_ACCOUNT" to googleAccount,
                "REDIRECT_FROM_GUEST_MODE" to signOutPending,
                "CONSENT_EMAIL" to emailNotificationsCheckBox.isChecked,
                "CONSENT_TERMS" to termsCheckBox.isChecked,
                "CONSENT_PRIVACY" to privacyCheckBox.isChecked,
                "language_code" to languageInput.tag.toString(),
                "country_code" to countryInput.tag.toString()
            )
        } else {
            requestLanguageAndCountry(googleAccount.email!!) { languageCode, countryCode ->
                signInWithGoogle(googleAccount, false, languageCode, countryCode, emailNotificationsCheckBox.isChecked)
            }
        }
    }

    /**
     * When nothing could be popped and the fragment back stack is empty, the progress indicator is
     * hidden and, unless in offline mode, provideUserConsent(false) is called. The superclass
     * result is returned unchanged either way.
     */
    override fun tryPopCurrentScreen(): Boolean {
        val popped = super.tryPopCurrentScreen()

        if (!popped && supportFragmentManager.backStackEntryCount <= 0) {
            setProgressVisibility(View.GONE)

            if (!isOfflineMode)
                provideUserConsent(false)
        }

        return popped
    }
}
