/*
 * An activity that reads a company id and flags from its starting intent, decides where the user
 * should land, and then finishes. onCreate may switch to the requested company through
 * changeCompany, or show a dialog saying the user is not a member. Every path ends in
 * openNextScreen, either directly or from the dialog's dismiss listener. openNextScreen opens
 * notifications, either now or after sign-in through Dorderio.activityCallback, or redirects to
 * the default bottom tab.
 */
package com.dorderio.app.activity

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import androidx.core.content.pm.ShortcutManagerCompat
import resources.getString as getStringFormatted
import resources.getString as getStringRes
import base.minActivitiesToRedirect
import f0.openUrl
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.buildUtmUrl
import com.dorderio.app.utilities.changeCompany
import com.dorderio.app.utilities.default
import com.dorderio.app.utilities.goWithDefaults
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.hasFullAccess
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.showRedirectToast
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as createAlertBuilderWithMessageDefaults
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import intents.ActivityStarter
import logging.Logger2

class AppReopenActivity : ToolbarActivity() {

    companion object {
        const val DEFAULT_ARG = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is read as a Long and narrowed to Int. A missing extra yields 0, which equals
        // DEFAULT_ARG and skips all company handling.
        val companyId = intent.getLongExtra("argCompanyId", DEFAULT_ARG.toLong()).toInt()

        // No switch is tried when there is no company id, the user is signed out, or that company
        // is already active.
        if (companyId == DEFAULT_ARG || !isLoggedIn() || getActiveCompanyId() == companyId.toLong()) {
            openNextScreen()
        } else {
            // If the cached company list is null, the user is treated as not a member.
            val notPartOfCompany = Cache.companies?.none { it.id == companyId.toLong() } ?: true

            if (notPartOfCompany)
                showNotPartOfCompany(companyId)
            else changeCompany(companyId) {
                if (it)
                    openNextScreen()
                else showNotPartOfCompany(companyId)
            }
        }
    }

    fun openNextScreen() {
        // The count includes this activity, so an extra of 2 gives 3, which is compared against
        // minActivitiesToRedirect.
        val activitiesAboutToClose = intent.getIntExtra("ACTIVITIES_ABOUT_TO_CLOSE", DEFAULT_ARG) + 1

        if (intent.getBooleanExtra("OPEN_NOTIFICATIONS_SCREEN", false) && hasFullAccess()) {
            if (isLoggedIn()) {
                startActivity(
                    ActivityStarter.createIntent(this, NotificationsActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } else {
                // Reaching the threshold picks showRedirectToast. Otherwise a plain context toast
                // with the same text is shown.
                if (minActivitiesToRedirect <= activitiesAboutToClose)
                    showRedirectToast(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)
                else showContextToastRes(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

                // Open notifications once the user has signed in
                Dorderio.activityCallback = {
                    it.startActivity(
                        ActivityStarter.createIntent(it, NotificationsActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        } else if (minActivitiesToRedirect <= activitiesAboutToClose) {
            // This runs only when the notifications branch was not taken and the threshold is met.
            // Otherwise nothing new is opened before finish.
            RedirectTarget.TAB.goWithDefaults(this, BottomTab.default.name)
        }

        if (intent.getBooleanExtra("REDIRECT_TO_FREE_VERSION", false))
            Analytics.logEvent("Opened free version offer")

        // This runs on every path, including after the deferred sign-in callback has been stored.
        finish()
    }

    fun showNotPartOfCompany(companyId: Int) {
        try {
            // Removes this company's dynamic shortcut. Any failure is logged at level 5 and does
            // not stop the dialog.
            ShortcutManagerCompat.removeDynamicShortcuts(this, listOf("company_$companyId"))
        } catch (e: Throwable) {
            Logger2.log(5, e)
        }

        // A null result from showing means no dismiss listener was attached, so openNextScreen is
        // called directly. Otherwise it runs on dismissal, after either button.
        if (createAlertBuilderWithMessageDefaults(
                getStringFormatted(
                    R.string.please_ask_your_admin_to_make_you_a_member_or_visit_s_etc,
                    getStringRes(R.string.dorderio_com_enterprise)
                )
            ) {
                positiveButton(R.string.dorderio_com_enterprise) {
                    Analytics.logEvent("WeBrand learn more")
                    openUrl(buildUtmUrl("app%20landing%20screen"))
                }
                negativeButton(android.R.string.cancel) {}
            }.showDialogWithContentDescriptionsDefaults()?.setOnDismissListener {
                openNextScreen()
            } == null
        ) openNextScreen()
    }

    override val layoutResId = R.layout.activity_container_no_toolbar
}
