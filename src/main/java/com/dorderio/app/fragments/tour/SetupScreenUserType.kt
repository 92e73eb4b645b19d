/*
 * A setup-tour screen for choosing the account's general use from a single button group.
 * onCreateView ties Next to whether any button is checked and pre-checks the button that matches
 * the first cached "dorderio_general_use" value. submit sends the chosen type as its lowercase
 * name through updateUserDetails. On completion it logs analytics, fires the setup-start
 * incentive, and shows the projects screen for PERSONAL or the business screen for any other type.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.dorderio.app.model.invoke
import kotlinx.android.synthetic.main.fragment_setup_user_type.*
import logging.log
import logging.stackTraceString
import tour.AccountSetupScreenFragment
import extensions.lifecycleActivity

class SetupScreenUserType : AccountSetupScreenFragment() {

    override val screen: Screen
        get() = Screen.SETUP_USER_TYPE

    override val layoutId get() = R.layout.fragment_setup_user_type

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The changed id is ignored; Next depends only on whether anything remains checked.
        rgUserType.addOnButtonCheckedListener { group, _, _ ->
            setNextEnabled(group.checkedButtonIds.isNotEmpty())
        }

        rgUserType.run {
            setNextEnabled(checkedButtonIds.isNotEmpty())
        }

        // The cached value is uppercased before matching. For example, "business" becomes
        // BUSINESS, which checks rbBusiness. An unknown value makes valueOf throw, so the error is
        // logged at level 2 and nothing is checked.
        Cache.getUserDetails()?.let { details ->
            details["dorderio_general_use"]?.firstOrNull()?.upperCaseLocaleIndependent()?.let {
                runCatching {
                    rgUserType.check(
                        when (UserType.valueOf(it)) {
                            UserType.PERSONAL -> R.id.rbPersonal
                            UserType.BUSINESS -> R.id.rbBusiness
                            UserType.EMPLOYER -> R.id.rbEmployer
                            UserType.CLIENTS -> R.id.rbClients
                            UserType.NONPROFIT -> R.id.rbNonprofit
                        }
                    )
                }.onFailure {
                    log(2, it.stackTraceString())
                }
            }
        }
    }

    override fun submit() {
        if (!canSubmit) return

        rgUserType?.run {
            setProgressVisibility(View.VISIBLE)

            // The checked button's child index selects the UserType by declaration order, so the
            // layout's button order must match the enum.
            val selection = UserType.values()[indexOfChild(findViewById(checkedButtonId))]

            lifecycleActivity?.updateUserDetails(
                "dorderio_general_use" to selection.nameLowerCase,
                success = {
                    setProgressVisibility(View.GONE)

                    true
                },
                completion = {
                    Analytics.logEvent("dorderio_general_use", mapOf("value" to selection.nameLowerCase))

                    Incentive.SETUP_START()

                    showScreen(if (selection == UserType.PERSONAL) Screen.SETUP_PROJECTS else Screen.SETUP_BUSINESS)
                }
            )
        }
    }
}
