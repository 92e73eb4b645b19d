/*
 * Finishes the theme step of setup. It logs the chosen night mode and UI value, then fires the
 * setup-finish incentive. If the theme differs from the current one, it saves the theme, queues
 * the templates-unlocked dialog for the next start and applies the night mode. The app is then
 * restarted, reopened on the landing screen at a computed page, or the setup screen is simply
 * dismissed.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.AvailableAction
import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import common.asIntent
import com.dorderio.app.LandingActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.isCustomCompany as hasCustomCompanyContext
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isFlyerFlavor
import com.dorderio.app.utilities.isLogoAppPro
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isTemplatesFlavor
import com.dorderio.app.utilities.prefs
import com.dorderio.flyers.R
import common.put as setString
import common.defaultPrefs as sharedPreferences
import com.dorderio.core.util.toolbarActivity
import setup.SetupAppTheme

class SetupAppThemeSubmit2(val setupAppTheme: SetupAppTheme, val theme: Int, val value: String, val context: Context) : () -> Unit {
    override fun invoke() {
        Analytics.logEvent("App theme", mapOf("night_mode" to theme.toString()))
        Analytics.logEvent("default_ui", mapOf("value" to value))

        AvailableAction.fire(Incentive.SETUP_FINISH)

        // An unchanged theme saves nothing and does not restart, so setup just closes.
        if (theme == setupAppTheme.currentTheme) {
            setupAppTheme.dismiss()
        } else {
            // The night-mode constant is saved as its integer text under the theme preference key.
            sharedPreferences().setString(R.string.prefsKeyTheme, theme.toString())
            prefs.setString("prefsKeySetupDialogOnStart", DialogScreen.SETUP_TEMPLATES_UNLOCKED.name)
            AppCompatDelegate.setDefaultNightMode(theme)

            // On Lollipop, or when following the system theme, the whole app restarts instead of
            // relaunching the landing screen.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || theme == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                setupAppTheme.toolbarActivity?.restartApp()
            else if (isLogoAppPro) {
                with(DrawerItem.CREATE.asIntent().setClass(context, LandingActivity::class.java)) {
                    // NEW_TASK together with CLEAR_TASK replaces the existing task, so the landing
                    // screen starts fresh in the new night mode.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // This is 0 only for the PDF flavor without pro access.
                    val createTabToOpen =
                        if (isPdfFlavor && !hasProAccess)
                            0
                        else 1

                    val templatesTabToOpen =
                        if ((hasCustomCompanyContext || !isAppFlavorSet) && (isFlyerFlavor || !isTemplatesFlavor || isPdfFlavor))
                            0
                        else 1

                    // The page is the sum of two 0-or-1 values, so it ranges from 0 to 2. For
                    // example, the PDF flavor without pro access gives 0, and adding a templates
                    // value of 1 gives page 1.
                    putExtra("first_page", createTabToOpen + templatesTabToOpen)

                    context.startActivity(this)
                }
            } else
                setupAppTheme.dismiss()
        }
    }
}
