/*
 * Runs a brand kit setup wizard whose four steps are held in a map keyed by step index. The
 * current step is always worked out as the fragment back stack count plus an offset of 1 when the
 * welcome step is skipped, because the first screen is added without a back stack entry. Next
 * either advances directly or hands the advance to the visible screen as a callback. Finishing or
 * skipping stores the set-up flag and returns RESULT_OK. The skip flag is saved with instance
 * state so the offset survives recreation.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import resources.isDarkTheme
import common.put as putBoolean
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.withUserDetails
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.getLastScreen
import com.dorderio.flyers.R
import extensions.isActive
import logging.logException
import kotlinx.android.synthetic.main.activity_setup_brand_kit.*
import t.StepNavigator

class SetupBrandKitActivity : ToolbarActivity() {
    companion object {
        val stepScreens = mapOf(
            0 to Screen.BRAND_KIT_WELCOME,
            1 to Screen.BRAND_KIT_CATEGORY,
            2 to Screen.BRAND_KIT_DETAILS,
            3 to Screen.BRAND_KIT_LIBRARY
        )

        fun goToNextStep(activity: SetupBrandKitActivity) {
            // With no skip, welcome at count 0 gives 1 (category); with skip, category at count 0
            // gives 2 (details); library at count 3 without skip, or count 2 with skip, gives 4,
            // which has no screen and finishes.
            val nextEntryIndex = activity.supportFragmentManager.backStackEntryCount + if (activity.skipWelcome) 2 else 1
            val nextScreen = stepScreens[nextEntryIndex]

            if (nextScreen != null) {
                activity.updateButtons(nextScreen)
                activity.showScreen(nextScreen, R.id.container, Transition.RIGHT, addToBackStack = true)
            } else {
                // An index above 4 means screens beyond the four steps are stacked, so the wizard
                // returns to the library step's "_0" entry instead of finishing.
                if (nextEntryIndex > stepScreens.size) {
                    try {
                        activity.supportFragmentManager.popBackStackImmediate(stepScreens.values.last().name + "_0", 0)
                    } catch (e: Throwable) {
                        // A failed pop is logged and the wizard stays on the current screen.
                        logException(6, e)
                    }
                } else {
                    getPrefs().putBoolean("prefsKeyIsBrandKitSetup", true)
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }
    }

    override val layoutResId = R.layout.activity_setup_brand_kit

    /**
     * When true the welcome step is never shown and every step index shifts by one.
     */
    var skipWelcome = false

    override fun onBackStackChanged() {
        super.onBackStackChanged()
        // A null step, from entries beyond the four steps, makes the button read finish_editing.
        updateButtons(stepScreens[supportFragmentManager.backStackEntryCount + if (skipWelcome) 1 else 0])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        skipWelcome = savedInstanceState?.getBoolean("skip_welcome") == true || intent.getBooleanExtra("skip_welcome", false)

        // On recreation the fragment manager restores the screens, so the first step is added only
        // on a fresh start.
        if (savedInstanceState == null)
            showScreen(stepScreens.getValue(if (skipWelcome) 1 else 0), R.id.container)

        updateButtons(stepScreens[supportFragmentManager.backStackEntryCount + if (skipWelcome) 1 else 0])

        if (isDarkTheme)
            vgBackground.setBackgroundResource(R.color.darkThemeBackground)

        bNext.setOnClickListener {
            withUserDetails {
                (supportFragmentManager.getLastScreen(Fragment::isActive))?.let { screen ->
                    (screen as? StepNavigator)?.setOnNext {
                        goToNextStep(this)
                    } ?: goToNextStep(this)
                }
            }
        }

        // Skipping marks setup as done exactly like finishing the last step.
        bSkip.setOnClickListener {
            getPrefs().putBoolean("prefsKeyIsBrandKitSetup", true)
            setResult(RESULT_OK)
            finish()
        }
    }

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdFontSelected" && event.flag == true) {
            try {
                // A selected font returns to the texts screen, popping only the entries above it.
                supportFragmentManager.popBackStackImmediate("${Screen.BRAND_KIT_TEXTS.name}_0", 0)
            } catch (e: Throwable) {
                logException(6, e)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("skip_welcome", skipWelcome)
    }

    fun updateButtons(screen: Screen?) {
        (bNext.layoutParams as RelativeLayout.LayoutParams).apply {
            // Both rules are cleared first so repeated calls never leave conflicting position
            // rules.
            removeRule(RelativeLayout.ABOVE)
            removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            // Only the welcome step shows Skip, with Next placed above it.
            if (screen == Screen.BRAND_KIT_WELCOME) {
                bSkip.visibility = View.VISIBLE
                addRule(RelativeLayout.ABOVE, R.id.bSkip)
            } else {
                bSkip.visibility = View.GONE
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }

        bNext.setText(if (screen == null) R.string.finish_editing else when (screen) {
            Screen.BRAND_KIT_WELCOME -> R.string.set_up_brand_kit
            Screen.BRAND_KIT_CATEGORY -> R.string.next
            Screen.BRAND_KIT_DETAILS -> R.string.next
            Screen.BRAND_KIT_LIBRARY -> R.string.finish
            else -> throw IllegalArgumentException()
        })
    }
}
