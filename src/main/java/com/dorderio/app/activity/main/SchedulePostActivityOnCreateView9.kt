/*
 * Click handler that validates the schedule form and, if it passes and no submission is running,
 * starts scheduling. Field errors are all shown together, while the time and target checks form a
 * chain. Targets needing renewal are gathered once into removedTargets. Twitter ones holding a
 * session drive a progress dialog and ReauthenticateAndSchedule on a background thread; with none
 * removed, the schedule is submitted directly.
 */
package com.dorderio.app.activity.main

import android.util.Patterns
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.checkOnline
import com.dorderio.core.activity.showProgressDialog
import com.dorderio.app.utilities.currentToken
import com.dorderio.app.utilities.firebaseToken as pushToken
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.alert as createAlertBuilderWithTitleDefaults
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.iToast as showViewToastRes
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.activity_schedule_post.*
import com.dorderio.app.model.SocialTarget
import resources.getString as stringRes
import ui.clearError
import ui.showError

/**
 * View event listener class.
 *
 */
class SchedulePostActivityOnCreateView9(private val activity: SchedulePostActivity) : View.OnClickListener {
    override fun onClick(v: View) = with(activity) {
        arrayOf<TextView>(etCaption, etLink, etText).forEach(TextView::clearError)

        var clear = true
        val linkedIn = targets.any { it.app == App.LINKEDIN }
        // The caption is only read, and only required, when some target is LinkedIn; otherwise it
        // is an empty string.
        val caption = if (linkedIn) etCaption.textString else ""
        val link = etLink.textString
        val text = etText.textString

        if (caption.isEmpty() && linkedIn) {
            etCaption.showError(R.string.must_not_be_empty)
            clear = false
        }

        // The link is optional, but a non-empty one must match the whole WEB_URL pattern.
        if (link.isNotEmpty() && !Patterns.WEB_URL.matcher(link).matches()) {
            etLink.showError(R.string.please_enter_a_valid_url)
            clear = false
        }

        if (text.isEmpty()) {
            etText.showError(R.string.must_not_be_empty)
            clear = false
        }

        val isUnsupportedLinkedInCompanyPage = { target: SocialTarget -> target.app == App.LINKEDIN && target.isCompanyPage }

        // Only the first failing check in this chain shows a message.
        if (scheduledTimes.isEmpty()) {
            container.showViewToastRes(R.string.add_day_and_hour)
            clear = false
        } else if (targets.isEmpty()) {
            recyclerView.showViewToastRes(R.string.add_your_social_network_profile_or_page_to_schedule_posts_there)
            clear = false
        } else if (targets.any { isUnsupportedLinkedInCompanyPage(it) }) {
            createAlertBuilderWithTitle(
                R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc,
                R.string.sorry
            ) { }.showDialogWithContentDescriptionsDefaults()
            clear = false
        } else if (targets.any { !it.app.supportsDirectPosting && !it.app.supportsServerPosting && pushToken == null }) {
            createAlertBuilderWithTitleDefaults(R.string.your_device_is_currently_unable_to_receive_push_notifications_etc) { }.showDialogWithContentDescriptionsDefaults()
            clear = false
        } else if (hasTextError(text, text.isNotEmpty())) {
            clear = false
        }

        // The processing flag stops a second click from starting another run until the flag is
        // cleared.
        if (clear && !processing && !checkOnline()) {
            processing = true

            // This set is computed only on the first run; later clicks reuse it.
            if (removedTargets == null) {
                val initialTargets = initialItems

                // A target stays out of this set only when some scheduled time falls over 600000
                // ms before its expiry and, for Facebook, the current token is present, unexpired
                // and matches an initial target of that app. Twitter targets always land here. For
                // example, with a time of 1,000,000 and expiresAt 1,700,000, the sum 1,600,000 is
                // below expiresAt, so a LinkedIn target stays; with expiresAt 1,500,000 it is
                // removed.
                removedTargets = targets.filterTo(mutableSetOf()) { target ->
                    // some scheduled time lies more than 10 minutes before the target expires
                    val missedTime = if (scheduledTimes.any { it.time.time + 600000 < target.expiresAt })
                        when (target.app) {
                            App.FACEBOOK -> currentToken.let { token -> token == null || token.isExpired || initialTargets.none { t -> t.app == target.app && t.token == currentToken!!.token } }
                            App.TWITTER -> true
                            else -> false
                        }
                    else
                        true

                    missedTime
                }
            }

            if (removedTargets!!.isNotEmpty()) {
                val twitterTargetsWithSession = mutableSetOf<SocialTarget>()
                for (target in removedTargets!!) {
                    // collects the Twitter targets that hold a session id
                    if (target.app == App.TWITTER && target.sessionId != null) twitterTargetsWithSession.add(target)
                }

                if (twitterTargetsWithSession.isNotEmpty()) {
                    // The bar's max equals the number of Twitter targets, so each progress update
                    // moves it one step.
                    showProgressDialog(stringRes(R.string.signing_in), App.TWITTER.icon, false)
                    (currentDialog?.findViewById<View>(android.R.id.progress) as? ProgressBar)?.max = twitterTargetsWithSession.size
                }

                // With no Twitter sessions, the background step goes straight to
                // ReauthenticateFinish.
                runAsync(ReauthenticateAndSchedule(this, twitterTargetsWithSession, caption, link, text))
            } else if (checkOnline())
                processing = false
            else
                submitSchedule(caption, link, text)
        }
    }
}
