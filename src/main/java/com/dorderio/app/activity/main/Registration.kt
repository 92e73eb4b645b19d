package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import logging.Logger2 as AppLog
import com.dorderio.app.DialogScreen
import analytics.Analytics
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.dorderio.app.SignInActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import config.AppInfo
import com.dorderio.app.utilities.checkGdprConsent
import com.dorderio.app.utilities.fetchCountry as fetchCountryName
import com.dorderio.app.utilities.isEmailOptInAllowed
import com.dorderio.app.utilities.isGdprCountry
import com.dorderio.app.utilities.isGdprRegion
import com.dorderio.app.utilities.loadLanguage
import com.dorderio.app.utilities.resolveLocale
import com.dorderio.core.base.onUiThread as runAsync
import com.dorderio.app.utilities.setCookieConsent
import common.Prefs
import com.dorderio.core.base.gson
import com.dorderio.core.base.gson as gsonInstance
import helpers.hideKeyboard
import resources.getString as stringWithArgs
import logging.Logger2 as ErrorReporter
import intents.ActivityStarter as IntentBuilder
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.Toaster
import com.dorderio.core.util.displayName
import helpers.fromHtml as linkified
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import java.util.concurrent.CancellationException

interface Registration {

    companion object {
        const val EXTRA_CONSENT_EMAIL = "CONSENT_EMAIL"
        const val EXTRA_CONSENT_TERMS = "CONSENT_TERMS"
        const val EXTRA_CONSENT_PRIVACY = "CONSENT_PRIVACY"
    }

    val activity: SignInActivity

    val languageField: EditText
    val countryField: EditText
    val emailCheckBox: CheckBox
    val termsCheckBox: CheckBox
    val privacyCheckBox: CheckBox
    val termsText: TextView
    val privacyText: TextView
    val signUpButton: Button
    val termsRow: View
    val privacyRow: View

    fun registerWith(languageCode: String, countryCode: String, emailConsent: Boolean, validationCode: String? = null)

    /**
     * Kept under the pre-sign-in keys, separate from any locale chosen after sign-in.
     */
    fun savePreSignInLocale(languageCode: String, countryCode: String) {
        Prefs.edit()
            .putString("prefsKeyPreSignInLanguageCode", languageCode)
            .putString("prefsKeyPreSignInCountryCode", countryCode)
            .apply()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun onCreateView(savedInstanceState: Bundle?) {
        // Only ACTION_UP opens the picker and consumes the event. performClick keeps accessibility
        // click handling, which the suppressed lint check asks for.
        val languageFieldTouchListener = View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                activity.showDialogScreen(DialogScreen.LANGUAGE_PICKER)
                v.performClick()
                true
            } else
                false
        }

        val countryFieldTouchListener = View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                activity.showDialogScreen(DialogScreen.COUNTRY_PICKER)
                v.performClick()
                true
            } else
                false
        }

        languageField.setOnTouchListener(languageFieldTouchListener)
        countryField.setOnTouchListener(countryFieldTouchListener)

        // On restore only the tags come back from the bundle; no locale resolution or consent
        // update runs.
        if (savedInstanceState != null) {
            val lc = savedInstanceState.getString("language_code")
            val cc = savedInstanceState.getString("country_code")
            languageField.tag = lc
            countryField.tag = cc
        } else
            activity.resolveLocale { lc, cc ->
                applyLanguageAndCountry(lc, cc)
            }

        // The email box label is replaced only when email opt-in is not allowed.
        if (!isEmailOptInAllowed())
            emailCheckBox.text = stringWithArgs(R.string.s_can_contact_me_via_email_you_can_always_change_this_later, AppInfo.appName())

        termsText.text = linkified(stringWithArgs(R.string.i_accept_the_s_terms_of_service, AppInfo.termsOfService()))
        privacyText.text = linkified(stringWithArgs(R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out, AppInfo.privacyPolicy()))

        SelectableLinkMovementMethod.bindLinkClick(activity, termsText, false) { url ->
            termsText.context?.let { it.startActivity(IntentBuilder.newIntent(it, WebContainerActivity::class.java, "text" to url)) }
        }

        SelectableLinkMovementMethod.bindLinkClick(activity, privacyText, false) { url ->
            privacyText.context?.let { it.startActivity(IntentBuilder.newIntent(it, WebContainerActivity::class.java, "text" to url)) }
        }

        termsRow.setOnClickListener(this::onTermsRowClicked)
        privacyRow.setOnClickListener(this::onPrivacyRowClicked)
        termsText.setOnClickListener(this::onTermsTextClicked)
        privacyText.setOnClickListener(this::onPrivacyTextClicked)

        signUpButton.setOnClickListener(this::onSignUpClicked)

        // Intent extras apply only on a fresh start. A missing extra leaves that box in its
        // current state.
        if (savedInstanceState == null) {
            if (activity.intent.hasExtra(EXTRA_CONSENT_EMAIL))
                emailCheckBox.isChecked = activity.intent.getBooleanExtra(EXTRA_CONSENT_EMAIL, false)

            if (activity.intent.hasExtra(EXTRA_CONSENT_TERMS))
                termsCheckBox.isChecked = activity.intent.getBooleanExtra(EXTRA_CONSENT_TERMS, false)

            if (activity.intent.hasExtra(EXTRA_CONSENT_PRIVACY))
                privacyCheckBox.isChecked = activity.intent.getBooleanExtra(EXTRA_CONSENT_PRIVACY, false)
        }
    }

    private fun onSignUpClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        hideKeyboard(activity)

        // The tags hold the codes, and the field text holds only the display name.
        val languageCode = languageField.tag?.toString()
        val countryCode = countryField.tag?.toString()

        // The terms and privacy boxes are only enforced while the terms row is visible, and both
        // must be ticked; language and country are validated after that, in this order.
        if (termsRow.visibility == View.VISIBLE && (!termsCheckBox.isChecked || !privacyCheckBox.isChecked))
            Toaster.showToast(activity, R.string.terms_must_be_accepted_to_proceed)
        else if (languageCode.isNullOrEmpty())
            Toaster.showError(languageField, R.string.select_an_option)
        else if (countryCode.isNullOrEmpty())
            Toaster.showError(countryField, R.string.select_your_country)
        else if (activity.isConsentNeeded()) runAsync(activity) {
            // Checked again inside the async block, so registration and the cookie consent only
            // happen if consent is still needed when the block actually runs.
            if (activity.isConsentNeeded()) {
                setCookieConsent(activity, true)
                registerWith(languageCode, countryCode, emailCheckBox.isChecked)
            }
        }
    }

    private fun onPrivacyRowClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        privacyCheckBox.isChecked = !privacyCheckBox.isChecked
    }

    private fun onTermsTextClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        termsCheckBox.isChecked = !termsCheckBox.isChecked
    }

    private fun onTermsRowClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        termsCheckBox.isChecked = !termsCheckBox.isChecked
    }

    private fun onPrivacyTextClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        privacyCheckBox.isChecked = !privacyCheckBox.isChecked
    }

    private fun applyLanguageAndCountry(languageCode: String, countryCode: String) {
        languageField.tag = languageCode
        countryField.tag = countryCode
        // Display names are shown at once and later replaced by the fetched language and country
        // names.
        languageField.setText(languageCode.displayName())
        countryField.setText(countryCode.displayName())

        // An empty code skips all lookups but still leaves an empty tag, which sign-up rejects as
        // "select an option".
        if (languageCode.isNotEmpty()) {
            FirestarterK<JSONArray>(activity.lifecycleScope, "config/languages.json", host = "https://static.example/assets/") { response ->
                response.data?.toString()?.let { json ->
                    val type = object : TypeToken<Set<String>>() {}.type
                    val supportedLanguages: Set<String>? = try {
                        gson().fromJson<Set<String>>(json, type)
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation is not swallowed by the catch-all
                        // Throwable branch below.
                        throw e
                    } catch (e: Throwable) {
                        // Duplicate keys are recognised only by the exception message text; any
                        // other parse failure is reported and yields null.
                        if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                            // Parsing into a generic structure drops duplicate keys, then the clean JSON is parsed again
                            AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", e)
                            try {
                                gson().fromJson(json, object : TypeToken<Any>() {})?.let {
                                    gsonInstance.fromJson<Set<String>>(it.toJsonString(), type)
                                }
                            } catch (e1: CancellationException) {
                                throw e1
                            } catch (e1: Throwable) {
                                ErrorReporter.report(Exception("$type cannot be deserialized from $json", e1))
                                null
                            }
                        } else {
                            ErrorReporter.report(Exception("$type cannot be deserialized from $json", e))
                            null
                        }
                    }

                    // Stored only when parsing succeeded, so a failed fetch or parse keeps
                    // whatever set was saved before.
                    supportedLanguages?.let { Prefs.putStringSet(Prefs.prefs(), "prefsKeySupportedLanguages", it) }
                }

                // Runs inside the response callback, after the supported-language set has been
                // stored (or not), whether or not parsing succeeded. The tag is replaced with the
                // loaded language's code, which may differ from the requested one.
                loadLanguage(activity, languageCode, true) { language ->
                    languageField.tag = language.code
                    languageField.setText(language.name)
                }
            }
        }

        if (countryCode.isNotEmpty()) {
            activity.fetchCountryName(countryCode) { country ->
                countryField.setText(country.name)
            }
        }

        updateConsent(countryCode)
    }

    private fun updateConsent(countryCode: String, skipGdpr: Boolean = false) {
        if (isGdprRegion()) {
            activity.checkGdprConsent { isUserConsenting ->
                setConsentBoxes(countryCode, isUserConsenting)
            }
        } else if (!skipGdpr) {
            // Outside a GDPR region every box starts ticked, unless the caller skips this.
            emailCheckBox.isChecked = true
            termsCheckBox.isChecked = true
            privacyCheckBox.isChecked = true
        }
    }

    private fun setConsentBoxes(amendedCountryCode: String, isUserConsenting: Boolean) {
        // Boxes are ticked only when the country is not a GDPR country and the callback reports
        // false. Otherwise all three are cleared.
        val isAllowed = !amendedCountryCode.isGdprCountry() && !isUserConsenting
        emailCheckBox.isChecked = isAllowed
        termsCheckBox.isChecked = isAllowed
        privacyCheckBox.isChecked = isAllowed
    }

    fun onSaveInstanceState(outState: Bundle) {
        // A null tag is not saved, so on restore getString returns null and sign-up asks for a
        // selection again.
        if (languageField.tag != null)
            outState.putString("language_code", languageField.tag.toString())
        if (countryField.tag != null)
            outState.putString("country_code", countryField.tag.toString())
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdLanguageSelected" -> {
                (event.data as Language).let { languageModel ->
                    languageField.tag = languageModel.code
                    languageField.setText(languageModel.name)
                }
            }

            "cmdCountrySelected" -> {
                (event.data as Country).let { countryModel ->
                    countryField.tag = countryModel.code
                    countryField.setText(countryModel.name)
                    // skipGdpr means that outside a GDPR region, picking a country leaves the
                    // boxes as the user set them instead of ticking all three.
                    updateConsent(countryModel.code, skipGdpr = true)
                }
            }
        }
    }

}

/**
 * A screen that registers an account (the register screen and the social register screen): the
 * register form's views, and what registering with the chosen language and country does. The
 * form's behaviour (the language and country pickers, the terms and consent boxes, the saved
 * choices) is [Registration]'s, which the defaults below run over this screen's views.
 *
 * A Java screen (SocialRegisterActivity) implements every member; its overrides of
 * [onRestoreState], [onSaveInstanceState] and [onEventMainThread] call these bodies
 * (RegisterScreen.DefaultImpls).
 */
interface RegisterScreen {
    /** The screen itself. */
    val signInActivity: SignInActivity

    /** The language input; its tag holds the chosen language code. */
    val languageField: EditText

    /** The country input; its tag holds the chosen country code. */
    val countryField: EditText

    val registerButton: Button
    val emailNotificationsCheckBox: CheckBox
    val termsCheckBox: CheckBox
    val termsTextView: TextView
    val termsLayout: View
    val privacyCheckBox: CheckBox
    val privacyTextView: TextView
    val privacyLayout: View

    /**
     * Registers with [languageCode] and [countryCode], the form's choices, and the e-mail consent
     * [emailConsent].
     */
    fun register(languageCode: String, countryCode: String, emailConsent: Boolean)

    /** Sets the form up once the screen's views exist; see [Registration.onCreateView]. */
    fun onRestoreState(savedInstanceState: Bundle?) {
        registrationForm().onCreateView(savedInstanceState)
    }

    /** Keeps the chosen language and country in [outState]; see [Registration.onSaveInstanceState]. */
    fun onSaveInstanceState(outState: Bundle) {
        registrationForm().onSaveInstanceState(outState)
    }

    /** Takes the language and country the pickers chose; see [Registration.onEventMainThread]. */
    fun onEventMainThread(event: Event) {
        registrationForm().onEventMainThread(event)
    }
}

/** [Registration] over the views of [screen]: registering goes to [RegisterScreen.register]. */
private class RegistrationForm(private val screen: RegisterScreen) : Registration {
    override val activity: SignInActivity get() = screen.signInActivity
    override val languageField: EditText get() = screen.languageField
    override val countryField: EditText get() = screen.countryField
    override val emailCheckBox: CheckBox get() = screen.emailNotificationsCheckBox
    override val termsCheckBox: CheckBox get() = screen.termsCheckBox
    override val privacyCheckBox: CheckBox get() = screen.privacyCheckBox
    override val termsText: TextView get() = screen.termsTextView
    override val privacyText: TextView get() = screen.privacyTextView
    override val signUpButton: Button get() = screen.registerButton
    override val termsRow: View get() = screen.termsLayout
    override val privacyRow: View get() = screen.privacyLayout

    override fun registerWith(languageCode: String, countryCode: String, emailConsent: Boolean, validationCode: String?) {
        screen.register(languageCode, countryCode, emailConsent)
    }
}

/** The register form of this screen ([Registration] over its views). */
private fun RegisterScreen.registrationForm(): Registration = RegistrationForm(this)

/**
 * Records that the user registers through Google or Facebook with [languageCode] and
 * [countryCode] (the social register screen, before its sign-in starts).
 */
fun trackRegistrationEvent(languageCode: String, countryCode: String) {
    Analytics.logEvent("Register with social account", mapOf("language_code" to languageCode, "country_code" to countryCode))
}

/**
 * The register screen's version of [RegisterScreen] (RegisterActivity): its own names for the
 * screen and the language and country inputs, registering with an e-mail address and password
 * ([registerWith]), Google or Facebook, and the form's steps under the names it calls them by.
 *
 * The screen's activity base (SignInActivity) has its own [onRestoreState], [onSaveInstanceState]
 * and [onEventMainThread], so they are abstract here: the screen runs the form's part through
 * [setupRegistration], [saveRegistrationState] and [handleRegistrationEvent].
 */
interface RegisterForm : RegisterScreen {
    /** The screen itself; see [signInActivity]. */
    fun asSignInActivity(): SignInActivity

    override val signInActivity: SignInActivity
        get() = asSignInActivity()

    /** The language input; see [languageField]. */
    val languageInput: EditText

    override val languageField: EditText
        get() = languageInput

    /** The country input; see [countryField]. */
    val countryInput: EditText

    override val countryField: EditText
        get() = countryInput

    /** The "continue with Google" button of the form, if it has one. */
    val googleSignInButton: View?
        get() = asSignInActivity().googleButton

    /** The "continue with Facebook" button of the form, if it has one. */
    val facebookSignInButton: TextView?
        get() = asSignInActivity().facebookButton

    /** Lets the user type into the form's fields ([enable]), or not. */
    fun setFieldsEnabled(enable: Boolean)

    /**
     * Registers the account the form describes (name, e-mail address and password) with
     * [languageCode] and [countryCode]; [dorderioLogin] is the e-mail consent.
     */
    fun registerWith(languageCode: String, countryCode: String, dorderioLogin: Boolean)

    override fun register(languageCode: String, countryCode: String, emailConsent: Boolean) {
        registerWith(languageCode, countryCode, emailConsent)
    }

    /**
     * Registers with the Facebook [token] (the [email] Facebook gave, or the one the user typed:
     * [enteredCustomEmail]) and the user's names.
     */
    fun registerWith(token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean)

    /** Registers with the Google account the user picked. */
    fun registerWith(googleAccount: GoogleSignInAccount)

    /** Sets the form up; see [RegisterScreen.onRestoreState]. */
    fun setupRegistration(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
    }

    /** Keeps the form's choices in [outState]; see [RegisterScreen.onSaveInstanceState]. */
    fun saveRegistrationState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /** Takes the pickers' choices; see [RegisterScreen.onEventMainThread]. */
    fun handleRegistrationEvent(event: Event) {
        super.onEventMainThread(event)
    }

    /** Keeps the language and country the user registers with; see [Registration.savePreSignInLocale]. */
    fun saveLanguageAndCountry(languageCode: String, countryCode: String) {
        registrationForm().savePreSignInLocale(languageCode, countryCode)
    }

    override fun onRestoreState(savedInstanceState: Bundle?)

    override fun onSaveInstanceState(outState: Bundle)

    override fun onEventMainThread(event: Event)
}
