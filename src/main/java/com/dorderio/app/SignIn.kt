package com.dorderio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import analytics.Analytics
import api.ApiResponse
import com.dorderio.app.activity.main.RegisterForm
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import api.ApiResponse as Resource
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.USER_EMAIL_KEY
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.clearCookies
import com.dorderio.app.utilities.createAppInfoJson
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.forwardFbActivityResult
import com.dorderio.app.utilities.getEmail
import com.dorderio.app.utilities.isGuestAllowed
import com.dorderio.app.utilities.isGuestMode
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.password
import com.dorderio.app.utilities.processLoginResponse
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.setActiveCompany
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastNetworkError
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userLocale
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.flyers.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import common.defaultPrefs
import common.put
import common.remove
import config.ConfigLoader
import kotlinx.coroutines.launch
import logging.logError
import logging.logException
import logging.logWarning
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import security.passwordHash

/**
 * The sign-in page's part of a screen (the sign-in, register and social register screens, and the
 * landing page through [LandingSignIn]): signing in with an e-mail address and password, Google or
 * Facebook, registering, going on as a guest, and handing a finished sign-in over to the main
 * screen.
 *
 * SignInActivity (Java) implements every member of this interface, most of them by calling the
 * bodies below (SignIn.DefaultImpls), so a Java screen built on it (SocialRegisterActivity) has
 * nothing left to implement. Members that only the landing page has, under its own names, are in
 * [LandingSignIn]. The sign-in flows (the extension functions after these interfaces) call only
 * members of this interface, so they run the same for every screen.
 */
interface SignIn {
    /** The Google sign-in of this screen. */
    var googleAuthentication: GoogleAuthentication

    /** Where the Facebook sign-in of this screen reports. */
    var facebookCallbacks: CallbackManager

    /** True while a sign-in or registration request of this screen is running. */
    var isOnboarding: Boolean

    /** True when this page was opened from guest mode ("REDIRECT_FROM_GUEST_MODE"). */
    var isRegistering: Boolean

    /**
     * True while a sign-in has stored a session but not finished (the company and the user's
     * details are still coming): leaving the page then drops that session.
     */
    var isAwaitingResult: Boolean

    /** True while Google or Facebook is asking the user to sign in. */
    var isSignInInProgress: Boolean

    /** True from opening another screen until this one shows again. */
    var isActivityLaunched: Boolean

    /** The "continue with Facebook" button of this screen, if it has one. */
    val facebookButton: TextView?

    /** The "continue with Google" button of this screen, if it has one. */
    val googleButton: View?

    /** True when this screen offers Google sign-in (it has the button). */
    fun hasGoogleButton(): Boolean = googleButton != null

    /** The screen itself. */
    val toolbarActivity: ToolbarActivity

    /** The sign-in forms show their title in a toolbar; the landing page has none. */
    fun isToolbarEnabled(): Boolean = true

    /**
     * Lets the user type into this screen's sign-in inputs ([enabled]) or not: they close while a
     * request runs or another screen is open for a result, and open again after.
     */
    fun onLoginCancelled(enabled: Boolean) {}

    /** Sets up the sign-in of this screen once the screen is created; see [initSignIn]. */
    fun onCreate(savedInstanceState: Bundle?) {
        initSignIn()
    }

    /** Wires this screen's sign-in buttons once its views exist; see [onCreateViewSignIn]. */
    fun onRestoreState(savedInstanceState: Bundle?) {
        onCreateViewSignIn()
    }

    /** Takes what Google's and Facebook's sign-in screens answer; see [onActivityResultSignIn]. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResultSignIn(requestCode, resultCode, data)
    }

    /** Handles the app's events that concern signing in; see [onEventMainThreadSignIn]. */
    fun onEventMainThread(event: Event) {
        onEventMainThreadSignIn(event)
    }

    /** Hides the progress of the page when it stops with no request running. */
    fun onStop() {
        onStopSignIn()
    }

    /** Back on a page opened from guest mode goes back to the main screen; see [canPopGuestScreen]. */
    fun tryPopCurrentScreen(): Boolean = canPopGuestScreen()

    /** True when the app can't be used without an account (the remote config allows no guests). */
    fun shouldRequireSignIn(): Boolean = !isGuestAllowed

    /** True when this screen shows its sign-in: nobody is signed in. */
    fun shouldShowSignIn(): Boolean = !isLoggedIn

    /** True when the e-mail sign-in is the way in; see [shouldRequireSignIn]. */
    fun shouldShowLogin(): Boolean = shouldRequireSignIn()

    /** True for the page the app opens on when nobody is signed in. */
    fun isLandingScreen(): Boolean = true

    /**
     * Drops the session a sign-in of this screen stored but didn't finish (see [isAwaitingResult]);
     * [silent] leaves it out of the analytics.
     */
    fun clearSession(silent: Boolean) {
        if (!silent)
            Analytics.logEvent("Sign in abandoned", mapOf("user_id" to userId))
        isAwaitingResult = false
        isOnboarding = false
        clearCookies(toolbarActivity)
    }

    /** Shows the progress of a running sign-in, or hides it. */
    fun showSignInLoading(show: Boolean) {
        toolbarActivity.progressVisibility = if (show) View.VISIBLE else View.GONE
    }

    /** Shows [message] under [title] with an OK button. */
    fun showAlert(title: String?, message: String?) {
        val activity = toolbarActivity
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Records a sign-in problem: [fatal] ones as errors, the others as warnings. */
    fun reportError(message: String, fatal: Boolean) {
        if (fatal) logError(Exception(message)) else logWarning(message)
    }

    /**
     * Records a sign-in step that failed: [flow] names the step ("email_sign_in", "company" …),
     * [response] and [status] what the server answered, for the user [email] ([isRegistration]
     * when registering) through [provider] ("email", "google", "facebook"), for [reason].
     */
    fun trackFlow(flow: String, response: Any?, status: Int, email: String?, isRegistration: Boolean, provider: String?, reason: String?) {
        Analytics.logEvent(
            if (isRegistration) "Sign up failed" else "Sign in failed",
            mapOf("flow" to flow, "status" to status, "provider" to provider, "reason" to reason, "response" to response?.toString()?.take(500))
        )
        reportError("Sign-in step $flow failed with $status for ${email.orEmpty()}: ${response ?: reason}", false)
    }

    /**
     * Tells the user that the sign-in step [flow] failed for [reason] (what the server answered,
     * or [error]), under [title] when given, with a way to write to [contactEmail] about it (with
     * [details]); [onDismiss] runs when the message goes. [newUser] while registering [email].
     */
    fun showError(
        flow: String,
        reason: String?,
        email: String?,
        newUser: Boolean,
        contactEmail: String?,
        title: String?,
        details: String?,
        error: Throwable?,
        onDismiss: () -> Unit
    ) {
        if (error != null) logException(error)
        showErrorDialog(flow, reason ?: error?.toString(), email, newUser, contactEmail, details ?: supportDetails(), title = title, onDismiss = onDismiss)
    }

    /**
     * The signed-in account is stored and chosen: the user goes on to the main screen and this
     * screen closes. [isRegistration] tells the main screen that the account is new.
     */
    fun onAccountSaved(email: String, isRegistration: Boolean) {
        completeSignIn(isRegistration)
        toolbarActivity.finish()
    }

    /** Signs in with the Google account the user picked. */
    fun onGoogleSignIn(googleAccount: GoogleSignInAccount) {
        signInWithGoogle(googleAccount, false, null, null, null)
    }

    /**
     * Signs in with [googleAccount], registering it first when it has no account yet (with
     * [languageCode] and [countryCode], asked for when not given, and the e-mail consent
     * [consentEmail]). [isRegistration] marks a sign-in from the register screen.
     */
    fun signInWithGoogle(googleAccount: GoogleSignInAccount, isRegistration: Boolean, languageCode: String?, countryCode: String?, consentEmail: Boolean?) {
        val token = googleAccount.idToken
        if (token.isNullOrEmpty()) {
            endSignIn()
            googleAuthentication.logAndShowError(toolbarActivity, Exception("Google sign-in gave no id token"), null)
            return
        }
        socialSignIn(
            "google", token, googleAccount.id.orEmpty(), googleAccount.email, googleAccount.givenName, googleAccount.familyName,
            isRegistration, languageCode, countryCode, consentEmail
        )
    }

    /**
     * Signs in with the Facebook [token], registering the account first when it has none yet (see
     * [signInWithGoogle]); [email] is the address Facebook gave or the user typed
     * ([enteredCustomEmail]).
     */
    fun signInWithFacebook(
        token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean,
        isRegistration: Boolean, languageCode: String?, countryCode: String?, consentEmail: Boolean?
    ) {
        socialSignIn("facebook", token.token, token.userId, email, firstName, lastName, isRegistration, languageCode, countryCode, consentEmail)
    }

    /**
     * Signs in with the Facebook [token] Facebook's sign-in gave; without [email], the name and
     * address come from the user's Facebook profile first.
     */
    fun signInWithFacebookToken(token: AccessToken, firstName: String?, lastName: String?, email: String?, isRegistration: Boolean) {
        withFacebookProfile(token, email, firstName, lastName) { address, first, last ->
            signInWithFacebook(token, address, first, last, false, isRegistration, null, null, null)
        }
    }

    /** Asks Facebook to sign the user in (for [reason]); the answer comes to [facebookCallbacks]. */
    fun showFacebookSignIn(reason: String, isRegistration: Boolean) {
        isSignInInProgress = true
        Analytics.logEvent("Continue with Facebook", mapOf("reason" to reason, "registration" to isRegistration))
        LoginManager.getInstance().logInWithReadPermissions(toolbarActivity, listOf("public_profile", "email"))
    }

    /**
     * Signs in with [email] and [password]; [onSuccess] gets the address once the server took
     * them, before the sign-in goes on to the user's company. [onUserDoesNotExist] or
     * [onWrongCredentials] get the address when the server doesn't know it or refuses the
     * password, or when it is no address at all. [firstName] and [lastName] are the names the
     * user gave, if any.
     */
    fun signInWithEmail(
        email: String,
        password: String,
        firstName: String?,
        lastName: String?,
        onSuccess: (String) -> Unit,
        onUserDoesNotExist: (String) -> Unit,
        onWrongCredentials: (String) -> Unit
    ) {
        emailSignIn(email, password, null, onWrongCredentials, onUserDoesNotExist, onWrongCredentials, onSuccess)
    }

    /**
     * Checks [email] before a sign-in (a guest, [asGuest], needs none); see [checkEmailAndProceed]:
     * [onInvalidEmail] gets an empty or wrong address, else [proceed] runs.
     */
    fun verifyBeforeProceeding(asGuest: Boolean, email: String, onInvalidEmail: (String) -> Unit, proceed: () -> Unit) {
        checkEmailAndProceed(asGuest, email, onInvalidEmail, proceed)
    }

    /**
     * Asks which language and country the user with [email] registers with; see
     * [requestLanguageAndCountry]: [callback] gets the language and the country.
     */
    fun checkEmailAddress(email: String, callback: (languageCode: String, countryCode: String) -> Unit) {
        requestLanguageAndCountry(email, callback)
    }

    /**
     * Builds the registration request of an account with [email] and [password] (see [signUp]),
     * with the user's [languageCode] and [countryCode], and, where given, the [companyName] and
     * [industry] of the user's business, the [referralCode] the user came with and the
     * [validationCode] of an e-mail address already checked; [emailNotifications] is the
     * register form's e-mail consent. [callback] gets the request body to post.
     */
    fun signUpWithEmail(
        email: String,
        password: String,
        firstName: String,
        lastName: String?,
        languageCode: String,
        countryCode: String,
        companyName: String?,
        industry: String?,
        referralCode: String?,
        validationCode: String?,
        emailNotifications: Boolean?,
        callback: (RequestBody) -> Unit
    ) {
        signUp(
            firstName, lastName, email, password, languageCode, countryCode, emailNotifications == true,
            listOf("company_name" to companyName, "industry" to industry),
            listOf("referral_code" to referralCode, "validation_code" to validationCode),
            callback
        )
    }
}

/**
 * The landing page's version of [SignIn]: the same state and buttons under the landing page's own
 * names, which stand for the names of [SignIn] (each on the same line of the table), and the
 * landing page's own steps.
 *
 * | SignIn | LandingSignIn | |
 * |---|---|---|
 * | [googleAuthentication] | [googleClient] | Google sign-in |
 * | [facebookCallbacks] | [fbCallbacks] | Facebook sign-in results |
 * | [isOnboarding] | [pendingGuestLogin] | a sign-in request is running |
 * | [isRegistering] | [redirectFromGuestMode] | the page was opened from guest mode |
 * | [isAwaitingResult] | [signInStarted] | a session is stored but the sign-in isn't finished |
 * | [isSignInInProgress] | [authInProgress] | Google or Facebook is asking the user |
 * | [isActivityLaunched] | [activityLaunching] | another screen is being opened |
 * | [facebookButton] | [facebookLoginButton] | |
 * | [googleButton] | [googleLoginButton] | |
 * | [hasGoogleButton] | [useGoogleSignIn] | |
 * | [onLoginCancelled] | [setEmailEnabled] | the inputs open or close |
 *
 * The landing page runs its own lifecycle steps (it calls the sign-in flows itself), so the
 * lifecycle members that [SignIn] gives a body are abstract here: the page's own versions, and
 * those of its activity base, are the ones that run.
 */
interface LandingSignIn : SignIn {
    /** The Google sign-in of the landing page; see [googleAuthentication]. */
    var googleClient: GoogleAuthentication

    override var googleAuthentication: GoogleAuthentication
        get() = googleClient
        set(value) {
            googleClient = value
        }

    /** Where the Facebook sign-in of the landing page reports; see [facebookCallbacks]. */
    var fbCallbacks: CallbackManager

    override var facebookCallbacks: CallbackManager
        get() = fbCallbacks
        set(value) {
            fbCallbacks = value
        }

    /** True while a sign-in request of the landing page runs; see [isOnboarding]. */
    var pendingGuestLogin: Boolean

    override var isOnboarding: Boolean
        get() = pendingGuestLogin
        set(value) {
            pendingGuestLogin = value
        }

    /** True when the landing page was opened from guest mode; see [isRegistering]. */
    var redirectFromGuestMode: Boolean

    override var isRegistering: Boolean
        get() = redirectFromGuestMode
        set(value) {
            redirectFromGuestMode = value
        }

    /** True while a sign-in has stored a session but not finished; see [isAwaitingResult]. */
    var signInStarted: Boolean

    override var isAwaitingResult: Boolean
        get() = signInStarted
        set(value) {
            signInStarted = value
        }

    /** True while Google or Facebook is asking the user; see [isSignInInProgress]. */
    var authInProgress: Boolean

    override var isSignInInProgress: Boolean
        get() = authInProgress
        set(value) {
            authInProgress = value
        }

    /** True from opening another screen until the landing page shows again; see [isActivityLaunched]. */
    var activityLaunching: Boolean

    override var isActivityLaunched: Boolean
        get() = activityLaunching
        set(value) {
            activityLaunching = value
        }

    /** The "continue with Facebook" button; see [facebookButton]. */
    val facebookLoginButton: TextView?

    override val facebookButton: TextView?
        get() = facebookLoginButton

    /** The "continue with Google" button; see [googleButton]. */
    val googleLoginButton: View?

    override val googleButton: View?
        get() = googleLoginButton

    /** True when the landing page offers Google sign-in; see [hasGoogleButton]. */
    val useGoogleSignIn: Boolean
        get() = googleLoginButton != null

    override fun hasGoogleButton(): Boolean = useGoogleSignIn

    /**
     * Called once the app knows how to go on (its remote config is loaded; see [initSignIn]): with
     * a session the page hands over to the main screen, without one it shows its sign-in buttons.
     */
    fun onLoggedIn()

    /** Lets the user type into the landing page's e-mail field, or not; see [onLoginCancelled]. */
    fun setEmailEnabled(enabled: Boolean)

    override fun onLoginCancelled(enabled: Boolean) {
        setEmailEnabled(enabled)
    }

    override fun onCreate(savedInstanceState: Bundle?)

    override fun onRestoreState(savedInstanceState: Bundle?)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    override fun onStop()

    override fun tryPopCurrentScreen(): Boolean
}

// The sign-in flows. They are extensions, not members, so that they run the same for the Java
// screens (see SignIn).

/** The request code of Google's account picker (GoogleAuthentication.startSignIn). */
private const val GOOGLE_SIGN_IN_REQUEST = 801

/** The extra of a sign-in screen that holds the e-mail address to start with. */
private const val EXTRA_EMAIL = "item"

/** The extra of the sign-in screen that opens on "forgot password". */
private const val EXTRA_FORGOT_PASSWORD = "FORGOT_PASSWORD"

/** The extra of a sign-in screen opened from guest mode. */
private const val EXTRA_REDIRECT_FROM_GUEST_MODE = "REDIRECT_FROM_GUEST_MODE"

/** The extras where a running sign-in keeps who signs in, and how, until it finishes. */
private const val EXTRA_SIGN_IN_EMAIL = "argSignInEmail"
private const val EXTRA_SIGN_IN_PROVIDER = "argSignInProvider"
private const val EXTRA_SIGN_IN_NEW_USER = "argSignInNewUser"

/** The screens a sign-in opens, by name: they belong to other parts of the app. */
private const val MAIN_SCREEN = "com.dorderio.app.activity.main.MainActivity"
private const val LOGIN_SCREEN = "com.dorderio.app.activity.main.LoginActivity"
private const val REGISTER_SCREEN = "com.dorderio.app.activity.main.RegisterActivity"

/** The screen this sign-in belongs to. */
val SignIn.activity: ToolbarActivity
    get() = toolbarActivity

/** The e-mail address the screen was opened with, if any. */
val SignIn.prefilledEmail: String?
    get() = activity.intent.getStringExtra(EXTRA_EMAIL)

/** The address to write to for help with signing in. */
val SignIn.contactEmail: String
    get() = activity.getString(R.string.support_at_app_com)

private val SignIn.hasGoogleAuthentication: Boolean
    get() = try {
        googleAuthentication
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }

private val SignIn.hasFacebookCallbacks: Boolean
    get() = try {
        facebookCallbacks
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }

/** Makes the Google sign-in and the Facebook callbacks of this screen, where that isn't done yet. */
private fun SignIn.createAuthentication() {
    if (!hasGoogleAuthentication)
        googleAuthentication = GoogleAuthentication()

    if (!hasFacebookCallbacks) {
        val callbacks = CallbackManager.Factory.create()
        facebookCallbacks = callbacks
        LoginManager.getInstance().registerCallback(callbacks, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                isSignInInProgress = false
                val token = result.accessToken
                val form = this@createAuthentication as? RegisterForm
                if (form != null)
                    withFacebookProfile(token, null, null, null) { email, firstName, lastName -> form.registerWith(token, email, firstName, lastName, false) }
                else
                    signInWithFacebookToken(token, null, null, null, false)
            }

            override fun onCancel() {
                isSignInInProgress = false
                onLoginFailed("facebook", false)
            }

            override fun onError(error: FacebookException) {
                isSignInInProgress = false
                signInFailed(provider = "facebook", loginType = "fb_sign_in_error", email = null, isRegistration = false, name = null, error = error)
            }
        })
    }
}

/**
 * Gives [then] the e-mail address and names of the Facebook user of [token]: those given, or,
 * without [email], those of the user's Facebook profile.
 */
private fun SignIn.withFacebookProfile(token: AccessToken, email: String?, firstName: String?, lastName: String?, then: (email: String?, firstName: String?, lastName: String?) -> Unit) {
    if (!email.isNullOrEmpty())
        return then(email, firstName, lastName)
    showSignInLoading(true)
    GraphRequest.newMeRequest(token) { profile, _ ->
        then(profile?.optString("email")?.takeIf { it.isNotEmpty() }, profile?.optString("first_name") ?: firstName, profile?.optString("last_name") ?: lastName)
    }.apply {
        parameters = Bundle().apply { putString("fields", "email,first_name,last_name") }
        executeAsync()
    }
}

/**
 * Sets up the sign-in of this screen: Google and Facebook, whether it came from guest mode, and
 * on the landing page, loading the remote config before [LandingSignIn.onLoggedIn] tells it how
 * to go on. Running it again changes nothing.
 */
fun SignIn.initSignIn() {
    createAuthentication()
    if (activity.intent.getBooleanExtra(EXTRA_REDIRECT_FROM_GUEST_MODE, false))
        isRegistering = true

    if (this is LandingSignIn) {
        val page = this
        val activity = activity
        activity.lifecycleScope.launch {
            try {
                if (Dorderio.configApi.checkUpToDate())
                    Dorderio.configApi.fetchConfig(false)
            } catch (t: Throwable) {
                logException(t)
            }
            if (!activity.isFinishing)
                page.onLoggedIn()
        }
    }
}

/** Wires the Google and Facebook buttons of this screen, once its views exist. */
fun SignIn.onCreateViewSignIn() {
    createAuthentication()

    googleButton?.setOnClickListener {
        if (canProceed()) {
            Analytics.logAction("Continue with Google")
            isSignInInProgress = true
            googleAuthentication.startSignIn(activity)
        }
    }
    facebookButton?.setOnClickListener {
        if (canProceed())
            showFacebookSignIn("Sign in", false)
    }
}

/** Takes what Google's and Facebook's sign-in screens answer. */
fun SignIn.onActivityResultSignIn(requestCode: Int, resultCode: Int, data: Intent?) {
    if (hasFacebookCallbacks)
        forwardFbActivityResult(facebookCallbacks, requestCode, resultCode, data)

    if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
        isSignInInProgress = false
        onLoginCancelled(true)
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            if (account != null) {
                // The register screen registers with the account; the other screens sign in with it.
                val form = this as? RegisterForm
                if (form != null) form.registerWith(account) else onGoogleSignIn(account)
            }
        } catch (e: ApiException) {
            googleAuthentication.logAndShowError(activity, e, e.statusCode)
        } catch (t: Throwable) {
            googleAuthentication.logAndShowError(activity, t, null)
        }
    }
}

/**
 * Handles the events that concern signing in: "cmdResetPassword" (from the Google error dialog)
 * opens the password reset, "cmdContinueWithEmail" the registration from the landing page, and
 * "cmdCloseSignInActivities" closes the page.
 */
fun SignIn.onEventMainThreadSignIn(event: Event) {
    when (event.command) {
        "cmdResetPassword" -> requestPassword(prefilledEmail ?: getEmail(), true)
        "cmdContinueWithEmail" -> if (this is LandingSignIn) openScreen(REGISTER_SCREEN, EXTRA_EMAIL to prefilledEmail)
        "cmdCloseSignInActivities" -> activity.finish()
    }
}

/** When the page stops with no request running, its progress goes away. */
fun SignIn.onStopSignIn() {
    if (!isOnboarding)
        showSignInLoading(false)
}

/** True while this page may start a sign-in: none is running and no other screen is opening. */
fun SignIn.canProceed(): Boolean = !isOnboarding && !isActivityLaunched

/** True while this page may start a sign-in; see [canProceed]. */
val SignIn.isSignedIn: Boolean
    get() = canProceed()

/** True when the device is online and the page may start a sign-in; offline it says so. */
fun SignIn.readyToSignIn(): Boolean = canProceed() && !checkOnline(activity)

/** True when leaving the password reset returns to the sign-in form: the page wasn't opened for the reset. */
fun SignIn.canRestoreSignIn(): Boolean = !activity.intent.getBooleanExtra(EXTRA_FORGOT_PASSWORD, false)

/**
 * Back on a page opened from guest mode goes back to the main screen as a guest; true when that
 * happened.
 */
fun SignIn.canPopGuestScreen(): Boolean {
    if (!isRegistering || !isGuestMode || isOnboarding)
        return false
    completeSignIn(false)
    activity.finish()
    return true
}

/** Opens the e-mail sign-in for [email], on its password reset when [forgotPassword]. */
fun SignIn.requestPassword(email: String?, forgotPassword: Boolean) {
    openScreen(LOGIN_SCREEN, EXTRA_EMAIL to email.orEmpty(), EXTRA_FORGOT_PASSWORD to forgotPassword, EXTRA_REDIRECT_FROM_GUEST_MODE to isRegistering)
}

/** Opens the screen [className] of the app with [extras]. */
private fun SignIn.openScreen(className: String, vararg extras: Pair<String, Any?>) {
    val intent = Intent().setClassName(activity, className)
    for ((key, value) in extras) {
        when (value) {
            is String -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
        }
    }
    activity.startActivity(intent)
}

/**
 * Hands a finished sign-in (or a guest) over to the main screen, in a task of its own, with the
 * link the sign-in started from; [newUser] tells it that the account was just made.
 */
fun SignIn.completeSignIn(newUser: Boolean = false) {
    val activity = activity
    isAwaitingResult = false
    isOnboarding = false
    val intent = Intent().setClassName(activity, MAIN_SCREEN)
        .setData(activity.intent.data)
        .putExtra("prefsKeyNew", newUser)
        .putExtra("argStartSession", true)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    activity.startActivity(intent)
}

/** Drops a sign-in this page started but didn't finish; see [SignIn.clearSession]. */
fun SignIn.logOut(silent: Boolean) = clearSession(silent)

/**
 * Goes on without an account: once the remote config is known and allows guests, [proceed] runs
 * (to ask for the guest terms, or go on).
 */
fun SignIn.continueAsGuest(proceed: () -> Unit) {
    if (!canProceed()) return
    isOnboarding = true
    val activity = activity
    activity.lifecycleScope.launch {
        fetchConfigAndProceed(this, true, "", { endSignIn() }) {
            endSignIn()
            if (isGuestAllowed) proceed()
            else showAlert(activity.getString(R.string.sign_in), activity.getString(R.string.can_not_sign_in))
        }
    }
}

/**
 * Goes on as a guest ([termsAccepted]: the user agreed to the guest terms): the main screen
 * opens without an account.
 */
fun SignIn.continueAsGuest(termsAccepted: Boolean) {
    if (isLoggedIn) return completeSignIn(false)
    isGuestMode = true
    if (termsAccepted)
        activity.provideUserConsent(true)
    Analytics.logEvent("Continue as guest", mapOf("terms_accepted" to termsAccepted))
    completeSignIn(false)
    activity.finish()
}

/**
 * Checks [email] before a sign-in (a guest needs none): empty or not an address, [onInvalidEmail]
 * gets it; else [proceed] runs.
 */
fun SignIn.checkEmailAndProceed(asGuest: Boolean, email: String, onInvalidEmail: (String) -> Unit, proceed: () -> Unit) {
    val trimmed = email.trim()
    val provider = trimmed.substringAfter('@', "").lowercase()
    when {
        asGuest -> proceed()
        trimmed.isEmpty() -> onInvalidEmail("")
        !isValidEmail(trimmed) || Dorderio.emailBlacklist?.contains(provider) == true -> onInvalidEmail(trimmed)
        else -> proceed()
    }
}

/** The end of a sign-in request: the page may start another. */
private fun SignIn.endSignIn() {
    isOnboarding = false
    showSignInLoading(false)
}

/** The end of a sign-in request of the e-mail form: its inputs open again. */
private fun SignIn.endEmailSignIn() {
    endSignIn()
    onLoginCancelled(true)
}

/** Posts the sign-in request [body] (`POST business/users/login`, without credentials). */
private fun SignIn.postLogin(body: JSONObject, completion: (ApiResponse<JSONObject>) -> Unit) {
    FirestarterK<JSONObject>(activity, "business/users/login", body.toRequestBody(), ConfigLoader.apiUrl(), noAuth = true, readBodyOnFailure = true, completion = completion)
}

/** Posts the registration request [body] (`POST business/users`, without credentials). */
private fun SignIn.postRegistration(body: RequestBody, completion: (ApiResponse<JSONObject>) -> Unit) {
    FirestarterK<JSONObject>(activity, "business/users", body, ConfigLoader.apiUrl(), noAuth = true, readBodyOnFailure = true, completion = completion)
}

/**
 * Signs in with [email] and [password] (or the stored [hashedPassword] the e-mail field's
 * autofill offered): an empty or wrong address goes to [error]. With neither password, the page
 * learns whether the account exists: [onUserDoesNotExist] or [onWrongCredentials] then gets the
 * address, as it does when the server doesn't know it or refuses the password.
 */
fun SignIn.signInWithEmail(
    email: String,
    password: String,
    hashedPassword: String? = null,
    error: (String) -> Unit,
    onUserDoesNotExist: (String) -> Unit,
    onWrongCredentials: (String) -> Unit
) = emailSignIn(email, password, hashedPassword, error, onUserDoesNotExist, onWrongCredentials, null)

/**
 * The e-mail sign-in of [signInWithEmail] and [SignIn.signInWithEmail]; [onSuccess] gets the
 * address once the server took it, before the sign-in goes on to the company.
 */
internal fun SignIn.emailSignIn(
    email: String,
    password: String,
    hashedPassword: String?,
    error: (String) -> Unit,
    onUserDoesNotExist: (String) -> Unit,
    onWrongCredentials: (String) -> Unit,
    onSuccess: ((String) -> Unit)?
) {
    if (!canProceed()) return
    val address = email.trim()
    val sentPassword = if (password.isNotEmpty()) passwordHash(password) else hashedPassword.orEmpty()

    isOnboarding = true
    onLoginCancelled(false)
    val activity = activity
    activity.lifecycleScope.launch {
        fetchConfigAndProceed(this, false, address, { invalid -> endEmailSignIn(); error(invalid) }) {
            showSignInLoading(true)
            val body = createAppInfoJson().put("email", address).put("password", sentPassword)
            postLogin(body) { response ->
                val json = response.data
                val status = response.statusCode
                when {
                    status == 200 && json != null -> {
                        onSuccess?.invoke(address)
                        onLoginReply(json, "email", address, sentPassword, false)
                    }
                    status == 404 -> {
                        endEmailSignIn()
                        onUserDoesNotExist(address)
                    }
                    status == 401 && json?.optString("message")?.contains("delet", ignoreCase = true) == true -> {
                        onLoginCancelled(true)
                        showSignInError("email", json, status, address)
                    }
                    status == 401 || status == 422 -> {
                        endEmailSignIn()
                        onWrongCredentials(address)
                    }
                    response.networkFailure -> {
                        endEmailSignIn()
                        activity.toastNetworkError()
                    }
                    else -> {
                        onLoginCancelled(true)
                        showSignInError("email", json, status, address)
                    }
                }
            }
        }
    }
}

/** Signs in with [email] and [password]; see the other [signInWithEmail]. */
fun SignIn.signInWithEmail(
    email: String,
    password: String,
    onInvalidEmail: (String) -> Unit,
    onEmailNotFound: (String) -> Unit,
    onIncorrectPassword: (String) -> Unit
) = emailSignIn(email, password, null, onInvalidEmail, onEmailNotFound, onIncorrectPassword, null)

/**
 * After a registration found the address taken: signs in with the same [email] and [password].
 * [onNotFound] runs when the server doesn't know the address after all, [onWrongPassword] when
 * the account has another password.
 */
fun SignIn.signInWithEmailFallback(email: String, password: String, firstName: String?, onNotFound: () -> Unit, onWrongPassword: () -> Unit) {
    isOnboarding = true
    showSignInLoading(true)
    val sentPassword = passwordHash(password)
    postLogin(createAppInfoJson().put("email", email.trim()).put("password", sentPassword)) { response ->
        val json = response.data
        when {
            response.statusCode == 200 && json != null -> onLoginReply(json, "email", email.trim(), sentPassword, false)
            response.statusCode == 404 -> {
                endSignIn()
                onNotFound()
            }
            else -> {
                endSignIn()
                onWrongPassword()
            }
        }
    }
}

/**
 * Builds the registration request of an account with e-mail and password (the password sent in
 * the app's form, [passwordHash]), for [callback] to post (`POST business/users`). The name,
 * [languageCode] and [countryCode] go along as the account's details; [firstLogin] is the
 * register form's e-mail consent.
 */
fun SignIn.signUp(
    firstName: String,
    lastName: String?,
    email: String,
    password: String,
    languageCode: String,
    countryCode: String,
    firstLogin: Boolean,
    extraDetails: List<Pair<String, String?>> = emptyList(),
    extraFields: List<Pair<String, String?>> = emptyList(),
    callback: (RequestBody) -> Unit
) {
    isOnboarding = true
    val address = email.trim()
    val details = JSONArray()
    for ((type, content) in listOf("first_name" to firstName, "last_name" to lastName.orEmpty(), "language_code" to languageCode, "country_code" to countryCode, "email" to address) + extraDetails)
        if (!content.isNullOrEmpty()) details.put(JSONObject().put("type", type).put("content", content))

    val body = createAppInfoJson()
        .put("email", address)
        .put("password", passwordHash(password))
        .put("first_name", firstName)
        .put("last_name", lastName.orEmpty())
        .put("language_code", languageCode)
        .put("country_code", countryCode)
        .put("email_notifications", firstLogin)
        .put("details", details)
    for ((key, value) in extraFields)
        if (!value.isNullOrEmpty()) body.put(key, value)
    callback(body.toRequestBody())
}

/**
 * Asks which language and country the user registers with: the app's language when the app's
 * servers support it (else English) and the device's country; [callback] gets both.
 */
fun SignIn.requestLanguageAndCountry(email: String?, callback: (lang: String, country: String) -> Unit) {
    val locale = userLocale
    val activity = activity
    showSignInLoading(true)
    FirestarterK<JSONArray>(activity, "config/languages.json", env = ConfigLoader.cdnUrl()) { response ->
        val languages = (response.data as? JSONArray)?.let { array -> (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }.toSet() }
        activity.lifecycleScope.launch {
            onSupportedLocales(Resource(languages, response.statusCode), email.orEmpty(), callback, locale.language, locale.country)
        }
    }
}

/**
 * Signs in with a Google or Facebook token ([provider]), and when the account doesn't exist yet,
 * registers it with the [email], names, [languageCode], [countryCode] and [consentEmail] given.
 */
private fun SignIn.socialSignIn(
    provider: String, token: String, authId: String, email: String?, firstName: String?, lastName: String?,
    isRegistration: Boolean, languageCode: String?, countryCode: String?, consentEmail: Boolean?
) {
    isOnboarding = true
    showSignInLoading(true)
    val credentials = { json: JSONObject ->
        json.put("auth_type", provider).put("auth_token", token).put("auth_id", authId).apply {
            if (!email.isNullOrEmpty()) put("email", email)
        }
    }
    val tokenKey = if (provider == "google") "userProfileKeyGoogleToken" else "userProfileKeyFacebookToken"
    val keepToken = {
        defaultPrefs().put(tokenKey, token)
        defaultPrefs().put("auth_id", authId)
    }

    postLogin(credentials(createAppInfoJson())) { response ->
        val json = response.data
        when {
            response.statusCode == 200 && json != null -> {
                keepToken()
                onLoginReply(json, provider, email.orEmpty(), null, isRegistration)
            }
            response.statusCode == 404 -> {
                val register = { lang: String, country: String ->
                    val details = JSONArray()
                    for ((type, content) in listOf("first_name" to firstName, "last_name" to lastName, "language_code" to lang, "country_code" to country, "email" to email))
                        if (!content.isNullOrEmpty()) details.put(JSONObject().put("type", type).put("content", content))
                    val body = credentials(createAppInfoJson())
                        .put("first_name", firstName.orEmpty())
                        .put("last_name", lastName.orEmpty())
                        .put("language_code", lang)
                        .put("country_code", country)
                        .put("email_notifications", consentEmail == true)
                        .put("details", details)
                    postRegistration(body.toRequestBody()) { registration ->
                        val reply = registration.data
                        when {
                            (registration.statusCode == 200 || registration.statusCode == 201) && reply != null -> {
                                keepToken()
                                onLoginReply(reply, provider, email.orEmpty(), null, true)
                            }
                            registration.statusCode == 409 -> handleExistingAccount(provider, email.orEmpty())
                            else -> showSignInError(provider, reply, registration.statusCode, email, isRegistration = true, name = firstName)
                        }
                    }
                }
                if (languageCode.isNullOrEmpty() || countryCode.isNullOrEmpty())
                    requestLanguageAndCountry(email) { lang, country -> register(lang, country) }
                else
                    register(languageCode, countryCode)
            }
            response.networkFailure -> {
                endSignIn()
                activity.toastNetworkError()
            }
            else -> showSignInError(provider, json, response.statusCode, email, isRegistration)
        }
    }
}

/**
 * Takes a sign-in or registration [reply] (see processLoginResponse): keeps the session, the
 * address and the [sentPassword] it was made with, and goes on to choose the company.
 */
private fun SignIn.onLoginReply(reply: JSONObject, provider: String, email: String, sentPassword: String?, isRegistration: Boolean) {
    val newUser = try {
        activity.processLoginResponse(reply, interactive = true)
    } catch (t: Throwable) {
        signInFailed(provider = provider, loginType = "android_error", email = email, isRegistration = isRegistration, name = null, error = t)
        return
    }
    if (email.isNotEmpty())
        defaultPrefs().put(USER_EMAIL_KEY, email)
    if (sentPassword != null) {
        password = sentPassword
        defaultPrefs().remove("userProfileKeyGoogleToken")
        defaultPrefs().remove("userProfileKeyFacebookToken")
    }
    onLoginSuccessful(provider, isRegistration || newUser)
}

/**
 * The server took the sign-in (or registration, [isRegistration]) through [provider], and its
 * session is stored: the user's company is chosen next, then the main screen opens.
 */
fun SignIn.onLoginSuccessful(provider: String, isRegistration: Boolean = false) {
    val activity = activity
    isAwaitingResult = true
    activity.intent
        .putExtra(EXTRA_SIGN_IN_PROVIDER, provider)
        .putExtra(EXTRA_SIGN_IN_NEW_USER, isRegistration)
        .putExtra(EXTRA_SIGN_IN_EMAIL, getEmail())
    Analytics.logEvent(if (isRegistration) "Sign up" else "Sign in", mapOf("provider" to provider))
    activity.lifecycleScope.launch {
        fetchCompaniesAndProceed(null, activity.intent.data ?: Uri.EMPTY, isRegistration)
    }
}

/** Makes [company] the one the signing-in user works in. */
fun SignIn.selectCompany(company: Company) {
    setActiveCompany(company.id)
}

/**
 * Goes on with the company [companyId]: it becomes the active one, the user's details and
 * membership there are fetched, and the sign-in finishes on the main screen (opening
 * [redirectUri] when the sign-in came from a link).
 */
fun SignIn.proceedWithCompany(companyId: Long, redirectUri: Uri) {
    val activity = activity
    setActiveCompany(companyId)
    if (redirectUri != Uri.EMPTY && activity.intent.data == null)
        activity.intent.data = redirectUri
    val done = {
        val newUser = activity.intent.getBooleanExtra(EXTRA_SIGN_IN_NEW_USER, false)
        endSignIn()
        onAccountSaved(activity.intent.getStringExtra(EXTRA_SIGN_IN_EMAIL) ?: getEmail(), newUser)
    }
    activity.fetchUserDetails(forceRefresh = true, onError = { done() }) { _, _ -> done() }
}

/** Records the failed sign-in step [flow] (see [SignIn.trackFlow]); [newUser] while registering. */
fun SignIn.reportSignIn(flow: String, newUser: Boolean) {
    trackFlow(flow, null, 0, getEmail(), newUser, activity.intent.getStringExtra(EXTRA_SIGN_IN_PROVIDER), "failure")
}

/** What the user writes about a sign-in problem with: who signs in, with what app, where. */
fun SignIn.supportDetails(): String =
    listOf(
        "user_id" to userId,
        "email" to getEmail(),
        "app" to BuildConfig.FLAVOR,
        "version" to BuildConfig.VERSION_NAME,
        "locale" to userLocale.toString()
    ).joinToString("\n") { (key, value) -> "$key: $value" }

/**
 * Tells the user that the sign-in step [flow] failed ([response]: what the server answered), under
 * [title] (else "can not sign in"), with a way to write to [contactEmail] about it (with
 * [details]); [onDismiss] runs when the message goes.
 */
fun SignIn.showErrorDialog(
    flow: String,
    response: String?,
    userEmail: String?,
    newUser: Boolean = false,
    contactEmail: String? = this.contactEmail,
    details: String = supportDetails(),
    title: String? = null,
    onDismiss: (() -> Unit)? = null
) {
    trackFlow(flow, response, 0, userEmail, newUser, activity.intent.getStringExtra(EXTRA_SIGN_IN_PROVIDER), "support")
    val activity = activity
    if (activity.isFinishing) return onDismiss?.invoke() ?: Unit
    AlertDialog.Builder(activity)
        .setTitle(title ?: activity.getString(R.string.can_not_sign_in))
        .setMessage(activity.getString(R.string.please_try_again_later_or_contact_support_at_s, contactEmail ?: this.contactEmail))
        .setPositiveButton(android.R.string.ok, null)
        .setNeutralButton(R.string.contact_us) { _, _ ->
            val mail = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactEmail ?: this.contactEmail, null))
                .putExtra(Intent.EXTRA_SUBJECT, "Sign in: $flow")
                .putExtra(Intent.EXTRA_TEXT, "$details\nflow: $flow\nresponse: ${response.orEmpty()}\nemail: ${userEmail.orEmpty()}")
            try {
                activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.contact_us)))
            } catch (t: Throwable) {
                logException(t)
            }
        }
        .setOnDismissListener { onDismiss?.invoke() }
        .show()
}

/** Offers help with the failed sign-in step [authenticateTag]; see [showErrorDialog]. */
fun SignIn.showSupport(
    authenticateTag: String,
    authenticateResponse: String?,
    userEmail: String?,
    newUser: Boolean = false,
    details: String = supportDetails(),
    onDismiss: (() -> Unit)? = null
) = showErrorDialog(authenticateTag, authenticateResponse, userEmail, newUser, details = details, onDismiss = onDismiss)

/** A sign-in through [provider] ended without success (cancelled or refused); the page may start another. */
fun SignIn.onLoginFailed(provider: String, isRegistration: Boolean = false) {
    endSignIn()
    Analytics.logEvent(if (isRegistration) "Sign up cancelled" else "Sign in cancelled", mapOf("provider" to provider))
}

/**
 * A sign-in through [provider] failed in the app ([loginType] names how, [error] what happened):
 * the session it may have stored is dropped and the user is offered help.
 */
fun SignIn.signInFailed(provider: String, loginType: String, email: String?, isRegistration: Boolean, name: String?, error: Throwable?) {
    endSignIn()
    if (error != null) logException(error)
    clearSession(true)
    showErrorDialog("${provider}_$loginType", error?.toString(), email, isRegistration)
}

/**
 * The server refused a sign-in or registration through [provider] with [status] ([info]: its
 * answer): the user sees why, with a way to ask for help.
 */
fun SignIn.showSignInError(provider: String, info: JSONObject?, status: Int, email: String?, isRegistration: Boolean = false, name: String? = null) {
    endSignIn()
    val message = info?.optString("message")?.takeIf { it.isNotEmpty() }
    if (message != null && status in 400..499) {
        trackFlow("${provider}_sign_in_$status", info, status, email, isRegistration, provider, message)
        showAlert(activity.getString(R.string.can_not_sign_in), message)
    } else
        showErrorDialog("${provider}_sign_in_$status", info?.toString() ?: status.toString(), email, isRegistration)
}

/**
 * Registering through [provider] found an account for [email] already: the user is told and
 * taken to the e-mail sign-in with the address filled in.
 */
fun SignIn.handleExistingAccount(provider: String, email: String) {
    endSignIn()
    Analytics.logEvent("Existing account", mapOf("provider" to provider))
    val activity = activity
    if (activity.isFinishing) return
    AlertDialog.Builder(activity)
        .setTitle(R.string.sign_in)
        .setMessage(R.string.already_signed_up_q_try_resetting_your_password_etc)
        .setPositiveButton(R.string.sign_in) { _, _ -> requestPassword(email, false) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
