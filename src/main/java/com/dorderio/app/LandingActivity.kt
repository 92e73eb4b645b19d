/*
 * Runs the app's landing screen: it plays a launch animation chosen by flavor, session state and
 * API level, wires the email, guest and social sign-in controls, and shows the first-run,
 * guest-terms and ban dialogs. The sign-in work comes through the SignIn interface; the lifecycle
 * overrides forward to its initSignIn, onCreateViewSignIn, onActivityResultSignIn,
 * onEventMainThreadSignIn and onStopSignIn hooks. Every start-activity override sets
 * activityLaunching, onStart clears it, and finish reads it, so a started sign-in is logged out
 * only when the screen closes without handing off to another activity. showAppLogo and the
 * progress-drawable callback reach the activity through a WeakReference.
 */
package com.dorderio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.initialized
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.fetchCompanyDefault
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isAppNameShown
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isWattApp
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.requiresGuestTerms
import com.dorderio.app.utilities.showCompanyLogo
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.test.landing
import com.dorderio.app.utilities.test.register
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.addAutoFill
import com.dorderio.core.util.createAlertBuilder
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.createCustomAlertBuilder as createCustomViewAlertBuilder
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateView as inflateActivityView
import com.dorderio.core.util.intoWithTagCallback
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setCanBeFocused
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showDialogWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.textString
import com.dorderio.core.view.AnimatedVectorProgressBar
import com.dorderio.flyers.R
import com.facebook.CallbackManager
import com.squareup.picasso.MemoryPolicy

import resources.primaryColor as colorFor
import resources.deviceOrientation
import resources.dp as dpToPixels
import com.dorderio.core.base.fadeIn as fadeInView
import resources.getString as format
import resources.resourceId as getIdentifier
import common.getString
import common.defaultPrefs as prefs
import common.put
import common.remove
import com.dorderio.core.base.fadeIn as setVisibleAnimated
import resources.getString as string
import helpers.fromHtml as toHtml
import analytics.Analytics
import config.AppInfo as Constants
import analytics.logAction
import logging.logException
import logging.logInfo
import analytics.logTap
import com.dorderio.app.utilities.isGdprRegion as requiresConsent
import ui.showError as showTextError

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_landing.*

import org.jetbrains.anko.startActivity
import com.dorderio.app.utilities.hasSession as isGuestMode
import com.dorderio.app.LandingSignIn as SignIn

class LandingActivity : TourActivity(), SignIn {
    override lateinit var googleClient: GoogleAuthentication

    override lateinit var fbCallbacks: CallbackManager

    override var pendingGuestLogin: Boolean = false
    override var redirectFromGuestMode = false
    /**
     * Read in finish: when true and no activity is launching, closing the screen calls
     * logOut(true).
     */
    override var signInStarted = false
    override var authInProgress = false
    /**
     * Set to true by each startActivity* override and reset in onStart. It tells finish that the
     * screen is leaving for another activity rather than being abandoned.
     */
    override var activityLaunching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is removed after first use, so a later pass over the same intent does not fire
        // the foreground callback again.
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")
            Config.activityListener?.onAppForeground(this, false)
        }

        // The AndroidX splash screen must be installed before super.onCreate, so this check comes
        // first.
        if (isSplashScreenApi())
            SplashScreen.installSplashScreen(this)

        super.onCreate(savedInstanceState)

        // Sign-in setup runs before the views are handed to the landing test keys and the
        // listeners below are attached.
        initSignIn()

        landing.button.signIn.set(bAuthenticateEmail)
        landing.button.signInGoogle.set(googleLoginButton)
        landing.button.signInFacebook.set(facebookLoginButton)
        landing.button.continueAsGuest.set(bContinueAsGuest)
        landing.textField.email.set(etEmail)

        // On the first launch only, first_run flips to false and first_auth is set. A PDF-flavor
        // build also gets a dialog that cannot be cancelled.
        if (prefs().getBoolean("first_run", true)) {
            prefs().put("first_run", false)
            prefs().put("first_auth", true)
            Analytics.logEvent("App launched")

            if (isPdfFlavor) {
                val confirmationView = inflateActivityView(R.layout.dialog_pdf_intro)
                val cbTerms = confirmationView.findViewById<CompoundButton>(R.id.cbTerms)
                val cbConfirmedAllRights = confirmationView.findViewById<CompoundButton>(R.id.cbConfirmedAllRights)

                importPdf.checkBox.confirmTerms.set(cbTerms)
                importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)

                showDialogWithContentDescriptionsDefaults(createAlertBuilder {
                    customView = confirmationView
                    isCancelable = false
                    positiveButton(android.R.string.ok) {}
                })?.apply {
                    // Replacing the positive button's listener keeps the dialog open until the
                    // terms box is checked. The font-rights preference is stored only when both
                    // boxes are checked.
                    getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                        if (cbTerms.isChecked) {
                            userPrefs.put("prefsKeyAcceptedPdfTerms", true)

                            if (cbConfirmedAllRights.isChecked)
                                userPrefs.put("prefsKeyHasAllFuturePdfFontsRights", true)

                            dismissSafely()
                        } else
                            showContextToastRes(R.string.terms_must_be_accepted_to_proceed)
                    }
                }
            }
        }

        // A value of -1 means no sign-out flow. It is compared below with 0 and with
        // LogOutFlow.BAN.ordinal.
        val signOutFlow = intent.getIntExtra("argLogOutFlow", -1)
        llAppLogo?.setVisibleAnimated()
        findViewById<View>(R.id.tvLabel)?.fadeInView(true)

        if (isPdfFlavor) {
            val appNameString = string(R.string.app_pdf_editor_suffix)
            val appName: String

            // Example: "#Name" keeps the name after the logo and shows "Name". "Name#" moves the
            // name view to index 0, swaps its start margin to the end, and shows "Name". A string
            // with no '#' is shown whole in the leading position.
            if (appNameString.startsWith('#')) {
                appName = appNameString.substringAfter("#")
            } else {
                // Without a leading '#' the name goes in front of the logo
                (tvAppName.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    marginEnd = marginStart
                    marginStart = 0
                }
                (tvAppName.parent as ViewGroup).apply {
                    removeView(tvAppName)
                    addView(tvAppName, 0)
                }
                appName = appNameString.substringBefore("#")
            }

            tvAppName.text = appName
        }

        if (isWattApp)
            findViewById<View>(R.id.tvDescription)?.visibility = View.GONE

        // The screen height drives all the intro offsets. The animated block is llContent when
        // present, otherwise footer.
        val screenH = screenSize.y.toFloat()
        val animatedViews: View = findViewById<View>(R.id.llContent) ?: footer!!

        // With a session, the logo stays centred as a progress animation and the content stays
        // hidden until login finishes. This branch is taken even on a saved-state restore.
        if (isGuestMode) {
            ivImage?.visibility = View.GONE

            llAppLogo.onLaidOut {
                // Moves the logo so its top plus padding sits at mid-screen. Example: screenH
                // 2000, top 300, paddingTop 20 gives a translation of 680.
                translationY = screenH / 2 - top - paddingTop
            }

            animatedViews.visibility = View.INVISIBLE

            if (isDorderioFlyr) {
                if (!isSplashScreenApi())
                    ivAppLogo.setImageDrawable(AnimatedVectorDrawableCompat.create(this, R.drawable.progress_dorderio))

                findViewById<View>(R.id.tvDescription)?.visibility = View.GONE
            }

            if (!isSplashScreenApi())
                ivAppLogo?.drawable?.let { AnimatedVectorProgressBar.getAnimatable(it, ivAppLogo) }?.start()

            // A logged-in user sees the active company's logo at 90dp high and its name in the
            // company colour, or in the primary colour when the company has none. Without an
            // active company, the name is hidden unless isAppNameShown.
            if (isLoggedIn) {
                ivAppLogo?.showCompanyLogo(heightPixels = 90.dpToPixels, widthPixels = 0)

                getActiveCompany()?.let { activeCompany ->
                    tvAppName.apply {
                        setTextColor(activeCompany.color ?: colorFor())
                        text = activeCompany.name
                    }
                }
                    ?: run {
                        if (!isAppNameShown)
                            tvAppName.visibility = View.GONE
                    }
            }
        } else if (savedInstanceState != null || signOutFlow >= 0) {
            // A result of 0 means no header_background drawable exists in this build.
            val headerBackground = getIdentifier("header_background", "drawable")

            if (headerBackground != 0 && isDorderioFlyr)
                loadResource(headerBackground).intoWithTagCallback(ivImage, this) {
                    fixHeaderPosition()
                }
            else if (headerBackground != 0)
                loadResource(headerBackground).into(ivImage)
            else if (isDorderioFlyr)
                fixHeaderPosition()
        } else {
            // On a fresh launch, the logo starts at mid-screen and the content starts a full
            // screen height below its place. Both then slide in.
            val headerBackground = getIdentifier("header_background", "drawable")

            llAppLogo.onLaidOut {
                translationY = screenH / 2 - top - paddingTop
            }

            animatedViews.translationY = screenH

            if (isDorderioFlyr) {
                tvAppName.visibility = View.GONE
                findViewById<View>(R.id.tvDescription)?.visibility = View.GONE

                // On splash-screen API levels, the logo is revealed at once. Otherwise the
                // progress drawable plays first, and its end callback calls showAppLogo.
                if (isSplashScreenApi()) {
                    showAppLogo(headerBackground, screenH, WeakReference(this))
                } else {
                    ivAppLogo.setImageDrawable(
                        AnimatedVectorDrawableCompat.create(this, R.drawable.progress_dorderio)?.apply {
                            // A weak reference lets the drawable callback run after the activity
                            // is gone without keeping it alive. In that case get() returns null
                            // and nothing happens.
                            val activity = WeakReference(this@LandingActivity)

                            registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                override fun onAnimationEnd(drawable: Drawable?) {
                                    activity.get()?.showAppLogo(headerBackground, screenH, activity)
                                }
                            })

                            start()
                        }
                    )
                }
            } else {
                llAppLogo.alpha = 0f

                // Timing after content layout: the logo fades in after 100 ms. After a further 500
                // ms (0 on splash APIs), it slides to rest over 400 ms. After 700 ms (200 on
                // splash APIs), the content view starts one of its own heights down and slides up
                // over 500 ms.
                animatedViews.onLaidOut {
                    runDelayed(100L) {
                        llAppLogo.fadeIn()

                        runDelayed(if (isSplashScreenApi()) 0L else 500L) {
                            llAppLogo.animate()
                                .setInterpolator(DecelerateInterpolator())
                                .translationY(0f)
                                .setDuration(400L)
                        }

                        runDelayed(if (isSplashScreenApi()) 200L else 700L) {
                            translationY = height.toFloat()
                            animate()
                                .setInterpolator(DecelerateInterpolator())
                                .translationY(0f)
                                .setDuration(500L)
                        }

                        (ivAppLogo?.drawable as? Animatable)?.start()
                    }
                }

                if (headerBackground != 0)
                    loadResource(headerBackground).into(ivImage)
            }
        }

        var autoFillPassword: String? = null

        // Any failure while reading the stored credentials is logged and turns into error. That
        // error then clears the stored password, hash and email, so a bad entry cannot break the
        // next launch.
        val error: Throwable? = try {
            val hashedPassword = prefs().getString("userProfileKeyHashedPassword")
            val email = prefs().getString("user_email")

            if (email.isNotEmpty() && hashedPassword.isNotEmpty()) {
                etEmail.addAutoFill(email) {
                    // Set inside the autofill callback and read when the email button is clicked,
                    // so sign-in uses the stored hash only when autofill supplied it.
                    autoFillPassword = hashedPassword
                }
            }
            null
        } catch (e: Throwable) {
            logException(6, e)
            e
        }

        if (error != null) {
            prefs().remove("password")
            prefs().remove("userProfileKeyHashedPassword")
            prefs().remove("user_email")
        }

        etEmail.onImeAction {
            bAuthenticateEmail.callOnClick()
        }

        // The click is logged in every case, but sign-in starts only when isSignedIn. The password
        // is passed as an empty string, with the autofill hash as the hashed password.
        bAuthenticateEmail.setOnClickListener {
            logAction("Continue with email")
            (etEmail as View).logTap()
            if (isSignedIn)
                signInWithEmail(etEmail.textString, "", hashedPassword = autoFillPassword, error = { email ->
                    etEmail.showTextError(if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address else R.string.please_enter_your_email)
                }, onUserDoesNotExist = { email ->
                    startActivity<RegisterActivity>("item" to email, "REDIRECT_FROM_GUEST_MODE" to redirectFromGuestMode)
                }, onWrongCredentials = { email ->
                    requestPassword(email, false)
                })
        }

        // Flavor builds hide the guest button. Only the video app wires it, and other builds leave
        // its click unhandled.
        if (isAppFlavorSet) {
            bContinueAsGuest.visibility = View.GONE
        } else if (isFlyrVideoApp) {
            bContinueAsGuest.setOnClickListener {
                if (canProceed())
                    // canProceed is checked both before continueAsGuest and again when the dialog
                    // is confirmed. The proceed block shows the terms dialog when guest terms are
                    // needed, otherwise it calls logOut(true).
                    continueAsGuest(proceed = {
                        if (requiresGuestTerms) {
                            val guestView = inflateActivityView(R.layout.dialog_guest_mode)
                            val cbTerms = guestView.findViewById<CompoundButton>(R.id.cbTerms)
                            val cbPrivacy = guestView.findViewById<CompoundButton>(R.id.cbPrivacy)
                            val tvTerms = guestView.findViewById<TextView>(R.id.tvTerms)
                            val tvPrivacy = guestView.findViewById<TextView>(R.id.tvPrivacy)
                            // Outside consent regions both boxes start checked. Inside one, the
                            // user must tick them.
                            val preChecked = !requiresConsent()

                            register.checkBox.terms.set(cbTerms)
                            register.checkBox.privacy.set(cbPrivacy)
                            cbTerms.isChecked = preChecked
                            cbPrivacy.isChecked = preChecked
                            tvTerms.text = format(R.string.i_accept_the_s_terms_of_service, Constants.TERMS_OF_SERVICE).toHtml()
                            tvPrivacy.text = format(
                                R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out,
                                Constants.PRIVACY_POLICY
                            ).toHtml()

                            SelectableLinkMovementMethod.attach(tvTerms, false) {
                                tvTerms.context?.startActivity<WebContainerActivity>("text" to it)
                            }
                            SelectableLinkMovementMethod.attach(tvPrivacy, false) {
                                tvPrivacy.context?.startActivity<WebContainerActivity>("text" to it)
                            }

                            // Tapping anywhere on a row toggles its checkbox, while links in the
                            // text open in WebContainerActivity.
                            guestView.findViewById<View>(R.id.llTerms).setOnClickListener { cbTerms.toggle() }
                            guestView.findViewById<View>(R.id.llPrivacy).setOnClickListener { cbPrivacy.toggle() }

                            showDialogWithContentDescriptionsDefaults(
                                createCustomViewAlertBuilder(R.string.continue_as_guest, guestView) {
                                    positiveButton(R.string.action_continue) {
                                        // Both boxes must be checked; otherwise a toast shows and
                                        // guest mode is not entered.
                                        if (cbTerms.isChecked && cbPrivacy.isChecked) {
                                            if (canProceed())
                                                continueAsGuest(true)
                                        } else
                                            showContextToastRes(R.string.terms_must_be_accepted_to_proceed)
                                    }
                                    negativeButton(android.R.string.cancel) {}
                                }
                            )
                        } else
                            logOut(true)
                    })
            }
        }

        // The ban dialog appears only for the BAN flow. network initialized is reset only when the
        // helper returns a non-null dialog, so a failed show leaves it unchanged.
        if (signOutFlow == LogOutFlow.BAN.ordinal && showDialogWithContentDescriptionsDefaults(
                createAlertBuilderWithMessage(this, format(R.string.you_were_banned_from_s1_please_contact_s2_to_regain_access, Constants.PRODUCT, string(R.string.support_at_app_com)), string(R.string.attention)) {
                    positiveButton(format(R.string.contact_s, Constants.PRODUCT)) {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", string(R.string.support_at_app_com), null))
                                    .putExtra(Intent.EXTRA_SUBJECT, "Banned user"),
                                format(R.string.contact_s, Constants.PRODUCT)
                            )
                        )
                    }
                    negativeButton(android.R.string.cancel) {}
                },
                feedback.button.contact.key) != null
        ) {
            initialized = false
        }
    }

    fun isSplashScreenApi(): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        // Together the comparisons mean SDK_INT above R, that is API 31 or newer. That is the
        // level where the platform splash screen applies.
        return sdkInt > Build.VERSION_CODES.Q && sdkInt > Build.VERSION_CODES.R
    }

    /**
     * Hides the logo and pushes it down, shows the name and (except in Watt builds) the
     * description, and swaps in the full logo. It then loads the header without the memory cache
     * and places it through fixHeaderPosition. The same timed slides as the fresh-launch path
     * follow, through the weak reference.
     */
    fun showAppLogo(headerBackground: Int, screenH: Float, activity: WeakReference<LandingActivity>) {
        llAppLogo.visibility = View.GONE
        llAppLogo.translationY = screenH
        tvAppName.visibility = View.VISIBLE

        if (!isWattApp)
            findViewById<View>(R.id.tvDescription)?.visibility = View.VISIBLE

        ivAppLogo.setImageResource(R.drawable.app_logo_full)

        if (headerBackground != 0) {
            loadResource(headerBackground)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .intoWithTagCallback(ivImage, this) {
                    fixHeaderPosition()
                }
        } else {
            fixHeaderPosition()
        }

        runDelayed(if (isSplashScreenApi()) 0L else 500L) {
            activity.get()?.apply {
                // The logo starts one footer height down, or one screen height down when there is
                // no footer.
                llAppLogo.translationY = footer?.height?.toFloat() ?: screenH
                llAppLogo.visibility = View.VISIBLE
                llAppLogo.animate()
                    .setInterpolator(DecelerateInterpolator())
                    .translationY(0f)
                    .setDuration(400L)
            }
        }
        runDelayed(if (isSplashScreenApi()) 200L else 700L) {
            activity.get()?.apply {
                llContent.translationY = llContent.height.toFloat()
                llContent.animate()
                    .setInterpolator(DecelerateInterpolator())
                    .translationY(0f)
                    .setDuration(500L)
            }
        }
    }

    /**
     * Needs both ivImage and footer, otherwise it does nothing. The listener waits until the image
     * has a non-zero height, and it holds the root, content and logo views only weakly.
     */
    fun fixHeaderPosition() {
        ivImage?.let { ivImage ->
            footer?.let { content ->
                val flRootRef = WeakReference(findViewById<View>(android.R.id.content))
                val contentRef = WeakReference(content)
                val llAppLogoRef = WeakReference<View>(llAppLogo)

                // Keeps the header image above the content and logo once it has a size
                ivImage.onGlobalLayout({ height > 0 }) {
                    var contentAndLogoHeight = 0
                    val rootHeight = flRootRef.get()?.height
                    val contentHeight = contentRef.get()?.height?.apply {
                        // The logo's measured height is added only when the logo is not VISIBLE. A
                        // visible logo contributes 0.
                        val logoHeight = llAppLogoRef.get()?.run { if (visibility == View.VISIBLE) null else measuredHeight } ?: 0
                        contentAndLogoHeight = this + logoHeight
                    }

                    if (rootHeight != null && contentHeight != null) {
                        // The offset is never positive, so the image only moves up. Example: root
                        // 2000, content 800, image 1400, top margin 0, logo margin 16: 32 + (2000
                        // − 800 − 1400) = −168, so the image moves up 168. With a 900-tall image
                        // the sum is 332, and the image stays at 0.
                        translationY = Math.min(
                                0f,
                                (2f * resources.getDimension(R.dimen.app_logo_margin)) +
                                        (rootHeight - contentAndLogoHeight - this.height - ((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0))
                        )

                        (contentRef.get()?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                            // Content shorter than the root sits at the bottom, otherwise at the
                            // top. Layout is requested only when the gravity actually changes,
                            // which avoids a layout loop from the global-layout listener.
                            val gravity = if (contentAndLogoHeight < rootHeight) Gravity.BOTTOM else Gravity.TOP

                            if (gravity != this.gravity) {
                                this.gravity = gravity
                                contentRef.get()?.requestLayout()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        onCreateViewSignIn()
    }

    override fun onStart() {
        super.onStart()
        // Returning to the foreground means any launched activity has come back, so both flags are
        // cleared before the user can act again.
        authInProgress = false
        activityLaunching = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // An exception from the superclass is logged and swallowed, so the sign-in result
            // handler below always runs.
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            logException(6, e)
        }
        onActivityResultSignIn(requestCode, resultCode, data)
    }

    override fun onEventMainThread(event: Event) {
        onEventMainThreadSignIn(event)
    }

    override fun onLoggedIn() {
        // With a session, the screen finishes only on non-large-tablet devices or when
        // deviceOrientation is 1; otherwise nothing happens here. Without a session, the sign-in
        // UI is revealed instead.
        if (isGuestMode) {
            if (!isLargeTablet || deviceOrientation == 1) {
                if (!isPdfFlavor) {
                    // Non-PDF builds wait before finishing, unless they are on a splash API with
                    // no active company logo. The delay is 1000 ms on splash APIs, 3000 ms for
                    // Flyr, 1500 ms for the video app, and 0 otherwise. The return stops the
                    // immediate path below.
                    if (!isSplashScreenApi() || !getActiveCompany()?.logo.isNullOrEmpty()) {
                        runDelayed(
                            if (isSplashScreenApi()) 1000L
                            else if (isDorderioFlyr)
                                3000L
                            else if (isFlyrVideoApp)
                                1500L
                            else 0L
                        ) {
                            logInfo("Logged In")
                            provideUserConsent(true)
                            completeSignIn()
                            finish()
                        }
                        return
                    }
                }

                // Reached by PDF builds, and by splash-API builds whose active company has no
                // logo: sign-in completes and the screen closes at once.
                logInfo("Logged In")
                provideUserConsent(true)
                completeSignIn()
                finish()
            }
        } else {
            if (!isAppFlavorSet)
                provideUserConsent(false)

            // Company defaults are fetched only while the format cache is empty.
            if (Cache.formats.isEmpty())
                fetchCompanyDefault()

            footer?.fadeIn()
        }
    }

    override fun onStop() {
        onStopSignIn()
        super.onStop()
    }

    override fun onDestroy() {
        if (useGoogleSignIn)
            // The unregister call is guarded by useGoogleSignIn, which is true when the layout
            // contains the Google button.
            unregisterFbCallback(fbCallbacks)
        super.onDestroy()
    }

    override fun startActivity(intent: Intent) {
        activityLaunching = true
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // A request code of -1 is the plain startActivity path, which leaves the email field as it
        // is. Any real request disables it until the result comes back.
        if (requestCode != -1)
            setEmailEnabled(false)
        activityLaunching = true
        super.startActivityForResult(intent, requestCode)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (requestCode != -1)
            setEmailEnabled(false)
        activityLaunching = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        activityLaunching = true
        super.startActivityFromChild(child, intent, requestCode, options)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int, options: Bundle?) {
        activityLaunching = true
        super.startActivityFromFragment(fragment, intent, requestCode, options)
    }

    override fun shouldApplyInsetsAsMargins() =
        !isPdfFlavor && !isFlyrVideoApp

    override val progressView: View? get() = findViewById<View>(R.id.progressMain)

    override fun isPagingEnabled(): Boolean {
        // Paging is off only when both hold: the device is on a splash API and a session exists.
        return !isSplashScreenApi() || !isGuestMode
    }

    override val layoutResId: Int get() {
        return R.layout.activity_landing
    }

    override val toolbarActivity get() = this

    override fun isToolbarEnabled(): Boolean = false

    override val facebookLoginButton: TextView? get() = findViewById<View>(R.id.bLoginFacebook) as? TextView

    override val googleLoginButton: View? get() = findViewById<View>(R.id.bLoginGoogle)

    override val useGoogleSignIn: Boolean get() = googleLoginButton != null

    /**
     * When the base class has nothing to pop, the guest screen is tried as a fallback.
     */
    override fun tryPopCurrentScreen() = super.tryPopCurrentScreen() || canPopGuestScreen()

    override fun setEmailEnabled(animateError: Boolean) {
        etEmail.setCanBeFocused(animateError)
    }

    override fun finish() {
        // Clears the debug flag and its callback on the way out, so they do not outlive this
        // screen.
        if (Dorderio.debugFlag) {
            Dorderio.debugFlag = false
            Dorderio.activityCallback = null
        }

        // Leaving a started sign-in without launching another activity counts as abandoning it,
        // and the user is logged out.
        if (signInStarted && !activityLaunching)
            logOut(true)
        super.finish()
    }
}
