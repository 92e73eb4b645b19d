/*
 * Runs the intro tour and decides where the app goes when it closes. onCreate fetches and
 * activates remote config, then updates app state. onPageSelected tracks page views and swaps the
 * sign-in and OK buttons for flyer and brand-kit builds. finish either opens account setup under
 * request 1121, whose result leads to finishOrSignInAsGuest, or starts a sign-in or MainActivity
 * intent and calls the base finish in the startActivityThen callback.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.MainActivity
import analytics.Analytics
import com.dorderio.app.utilities.appAuthKey
import com.dorderio.app.utilities.canUseAuthenticatedApi
import com.dorderio.app.utilities.hasDorderioBranding
import com.dorderio.app.utilities.hasExtraIntroPages
import com.dorderio.app.utilities.hasSession
import com.dorderio.app.utilities.isBrandKitApp
import com.dorderio.app.utilities.isFlyerApp
import com.dorderio.app.utilities.isSignInRequired
import com.dorderio.app.utilities.isLoggedIn as isSignedIn
import com.dorderio.app.utilities.signInIntent
import com.dorderio.app.utilities.updateAppState
import com.dorderio.app.utilities.updateCookies
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.TourActivity
import common.defaultPrefs as preferences
import common.put as saveBoolean
import common.put as saveInt
import org.jetbrains.anko.intentFor as IntentFor
import com.dorderio.core.util.clearTask
import com.dorderio.core.util.newTask
import org.jetbrains.anko.startActivityForResult
import com.dorderio.flyers.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.coroutines.launch

class IntroActivity : TourActivity() {

    /**
     * Set only by onTourCompleted and read in finish, so "Dismissed intro" is tracked only when
     * the tour was left before completing.
     */
    private var completedIntro = false
    override val okButtonTextId: Int
        get() = R.string.get_started

    override val layoutResId: Int
        get() = R.layout.activity_intro

    override val lockDrawer: Boolean
        get() = isFlyerApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            Dorderio.configApi.fetchAndActivate()
            updateAppState()
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        // Example: with count 5 and a final screen, pageCount becomes 4, so positions 0 to 3 track
        // "Viewing intro 1" to "4" and the final screen at 4 is not tracked.
        val haveFinalScreen = hasFinalScreen()
        var pageCount = count
        if (haveFinalScreen)
            pageCount--

        if (!haveFinalScreen || position < pageCount)
            Analytics.track("Viewing intro ${position + 1}")

        // The condition matches hasFinalScreen, so pageCount was already reduced once and the
        // prefix decrement lowers it again. With count 5 it becomes 3: position 3 shows the
        // sign-in button, positions 0 to 2 show OK, and position 4 is left unchanged.
        if ((isFlyerApp || isBrandKitApp) && position <= --pageCount) {
            if (position == pageCount) {
                signInButton?.visibility = View.VISIBLE
                okButton?.visibility = if (permissionsGranted) View.GONE else View.INVISIBLE
            } else {
                signInButton?.visibility = if (permissionsGranted) View.GONE else View.INVISIBLE
                okButton?.visibility = View.VISIBLE
            }
        }
    }

    override fun hasFinalScreen() = isFlyerApp || isBrandKitApp

    override fun onTourCompleted() {
        completedIntro = true
        Analytics.track("Completed intro")
    }

    override fun finish() {
        // Cleared on every exit path, before any branching.
        saveBoolean(preferences(), "first_run", false)

        val startSession = intent.getBooleanExtra("argStartSession", false)
        val sessionStarted = startSession && canUseAuthenticatedApi

        if (!completedIntro)
            Analytics.track("Dismissed intro")

        // Setup runs at most once, because the skip flag is saved before launching. This activity
        // stays open, and onActivityResult continues the exit.
        if (isFlyerApp && !preferences().getBoolean("prefsKeySkipSetup", false) && Firebase.remoteConfig.getBoolean("setup_before_upgrade")) {
            saveBoolean(preferences(), "prefsKeySkipSetup", true)
            startActivityForResult<AccountSetupActivity>(1121)
        } else {
            if (!startSession) {
                if (isBrandKitApp || canUseAuthenticatedApi || isSignedIn || hasSession) {
                    finishOrSignInAsGuest()
                    return
                }

                // Without a session the intro only continues when the remote config enables auto enter
                val autoEnter = Dorderio.config?.optJSONObject("auth")?.optJSONObject(if (hasDorderioBranding) "dorderioFlyr" else appAuthKey)
                // A missing config, a missing auth entry or a false auto_enter all end the same
                // way as the signed-in case.
                if (autoEnter == null || !autoEnter.optBoolean("auto_enter")) {
                    finishOrSignInAsGuest()
                    return
                }
            }

            // Without a started session, the app enters offline mode, saves 5 as the what's-new
            // version shown and updates cookies.
            if (!sessionStarted) {
                saveBoolean(preferences(), "offline_mode", true)
                saveInt(preferences(), "prefsKeyWhatsNewInReleaseVersionShown", 5)
                updateCookies(true)
            }

            // When sign-in is required, the sign-in intent is labelled "Sign up" for a started
            // session and "Guest" otherwise. Otherwise MainActivity opens with the prefsKeyNew
            // extra. Both intents carry argStartSession set to true.
            val i = (if (isSignInRequired) {
                if (!sessionStarted)
                    saveBoolean(userPrefs, "prefsKeyNew", true)
                signInIntent(this, if (sessionStarted) "Sign up" else "Guest")
            } else {
                saveBoolean(userPrefs, "prefsKeyNew", false)
                IntentFor<MainActivity>("prefsKeyNew" to true)
            }).putExtra("argStartSession", true)
            i.clearTask()
            i.newTask()

            startActivityThen(i) {
                // The close event is posted only on the guest path, before the base finish.
                if (!sessionStarted)
                    "cmdCloseSignInActivities".postEvent()
                super.finish()
            }
        }
    }

    fun finishOrSignInAsGuest() {
        // The guest sign-in opens only when sign-in is required and there is no authenticated API,
        // sign-in or session. Calling super.finish avoids running this class's routing in finish a
        // second time.
        if (!canUseAuthenticatedApi && !isSignedIn && !hasSession && isSignInRequired) {
            startActivityThen(signInIntent(this, "Guest")) {
                super.finish()
            }
        } else {
            super.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1121 matches the account setup request made in finish, and the result code is not
        // checked.
        if (requestCode == 1121)
            finishOrSignInAsGuest()
    }

    override fun createPages() {
        // There are four pages, or six with hasExtraIntroPages, and every page uses
        // Screen.TOUR_INTRO.
        var pageCount = 4
        if (hasExtraIntroPages)
            pageCount += 2
        for (i in 1..pageCount)
            addPage(Screen.TOUR_INTRO)
    }

    /**
     * After the base refresh, the scroll view is scrolled to the bottom if it exists and is a
     * ScrollView.
     */
    override fun refreshPages(ignoreSavedState: Boolean, resetSelectedPage: Boolean) {
        super.refreshPages(ignoreSavedState, resetSelectedPage)

        (findViewById<View>(R.id.scrollView) as? ScrollView)?.fullScroll(View.FOCUS_DOWN)
    }
}
