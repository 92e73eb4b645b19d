/*
 * Handles a tap in the rate-app options list, where each option is a string resource id. It logs
 * the id's entry name as the reason. It then opens the bug feedback form, shows the performance
 * dialog, or opens the unhappy feedback form.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import dialog.AlertDialogBuilder as DialogBuilder
import setup.RateApp

class RateAppOptionSelected(
    val rateApp: RateApp,
    val options: List<*>,
    val activity: FragmentActivity,
    val performanceDialogBuilder: DialogBuilder
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // Options must hold Int resource ids, or this cast throws.
        val value = options[which] as Int
        val reason = activity.resources.getResourceEntryName(value)
        Analytics.logEvent("users_want_us_to", "action" to reason)

        when (value) {
            R.string.fix_crashes_or_errors -> {
                // The crash reason takes rateApp.includeLog as is, whatever the option's position.
                activity.showFeedbackForm(Support.LIVE_BUG, rateApp.includeLog) { joData ->
                    joData.put("reason", reason)
                }
            }
            R.string.make_it_faster -> {
                showDialogWithContentDescriptionsDefaults(builder = performanceDialogBuilder)
            }
            else -> {
                // With five options, choosing index 0 or 4 keeps rateApp.includeLog, while index 2
                // always sends false.
                val includeLog = rateApp.includeLog && (which == 0 || which == options.lastIndex)
                activity.showFeedbackForm(Support.UNHAPPY, includeLog) { joData ->
                    joData.put("reason", reason)
                }
            }
        }
    }
}
