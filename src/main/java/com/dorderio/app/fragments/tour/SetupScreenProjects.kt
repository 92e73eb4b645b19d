/*
 * A setup-tour screen where the user picks the kinds of projects they want to make content for.
 * onCreate reads the first cached "dorderio_general_use" value into userType. onActivityCreated
 * treats a missing userType as an error and leaves the screen. onCreateView fills the description
 * from userType, ties the Next button to the toggle group, and re-checks earlier answers from the
 * cached "dorderio_specific_use" list. submit sends the checked choices through updateUserDetails,
 * then logs analytics and finishes the hosting activity.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import resources.getString as formatString
import common.getString as string
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.logSetupCompleted
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.refreshUserDetails
import com.dorderio.app.utilities.showContactErrorDialog as requestSupport
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import extensions.isAlive as fragmentsAdded
import helpers.fromHtml as toHtml
import kotlinx.android.synthetic.main.fragment_setup_projects.*
import logging.log
import logging.logAsNonFatal
import logging.stackTraceString
import tour.AccountSetupScreenFragment
import extensions.lifecycleActivity

class SetupScreenProjects : AccountSetupScreenFragment() {

    /**
     * This is null when nothing is cached or when the cached value names no UserType constant, and
     * onActivityCreated handles that case.
     */
    private var userType: UserType? = null

    override val screen: Screen
        get() = Screen.SETUP_PROJECTS

    override val layoutId get() = R.layout.fragment_setup_projects

    override fun onCreateView(savedInstanceState: Bundle?) {
        // userType's htmlTitle is placed into a formatted string, which is then parsed as HTML.
        // With a null userType the let yields null, and null is what gets passed to setText.
        tvDescription.setText(
            userType?.let {
                formatString(R.string.i_want_to_create_content_for_s_to_help_me_with, it.htmlTitle(lifecycleActivity)).toHtml()
            }
        )

        // The free-text field is shown only while "Other" is checked, and it loses focus when
        // unchecked. Next is re-evaluated on every change: it is enabled only while at least one
        // button stays checked.
        llUserProjects.addOnButtonCheckedListener { group, id, isChecked ->
            if (id == R.id.cbOther) {
                etOther?.visibility = if (isChecked) View.VISIBLE else View.GONE

                if (!isChecked)
                    etOther?.clearFocus()
            }

            setNextEnabled(group.checkedButtonIds.isNotEmpty())
        }

        // The listener only reacts to later changes, so the starting state of Next is set here
        // from whatever is already checked.
        llUserProjects.run {
            setNextEnabled(checkedButtonIds.isNotEmpty())
        }

        etOther.onImeAction { submit() }

        Cache.getUserDetails()
            ?.get("dorderio_specific_use")
            ?.let { specificUse ->
                llUserProjects.onLaidOut { val group = this
                    // Each stored value is uppercased and matched to a UserProjectsType. For
                    // example, "family" becomes FAMILY, which checks cbFamily. valueOf throws for
                    // any unknown name, and runCatching routes that into the failure branch.
                    for (type in specificUse) {
                        runCatching {
                            group.check(
                                when (UserProjectsType.valueOf(type.upperCaseLocaleIndependent())) {
                                    UserProjectsType.SCHOOL_AND_UNIVERSITY -> R.id.cbSchoolAndUniversity
                                    UserProjectsType.JOB_HUNTING -> R.id.cbJobHunting
                                    UserProjectsType.PARTY_PLANNING -> R.id.cbPartyPlanning
                                    UserProjectsType.FAMILY -> R.id.cbFamily
                                    UserProjectsType.PERSONAL_PLANNING_AND_GOAL_SETTING -> R.id.cbPersonalPlanningAndGoalSetting
                                    UserProjectsType.ARTISTIC_AND_CREATIVE_PROJECTS -> R.id.cbArtisticAndCreative
                                    UserProjectsType.RELIGIOUS_PROJECTS -> R.id.cbReligiousProjects
                                    UserProjectsType.ASPIRING_ENTREPRENEUR -> R.id.cbAspiringEntrepeneur
                                    UserProjectsType.OTHER_PROJECTS -> R.id.cbOther
                                }
                            )
                        }.onFailure {
                            // An unrecognised value is logged at level 2. It is otherwise dropped
                            // unless it carries the "other" prefix handled below.
                            log(2, it.stackTraceString())

                            // A custom "other" answer is stored as the type name followed by the user's text
                            if (type.startsWith(UserProjectsType.OTHER_PROJECTS.nameLowerCase)) {
                                etOther?.setText(
                                    type.removePrefix(UserProjectsType.OTHER_PROJECTS.nameLowerCase).trim()
                                )
                                cbOther?.isChecked = true
                            }
                        }
                    }
                }
            }
    }

    override fun submit() {
        // Nothing happens unless canSubmit allows it. Otherwise the progress indicator stays
        // visible until the success callback hides it.
        if (!canSubmit) return

        llUserProjects?.run {
            setProgressVisibility(View.VISIBLE)

            // Each checked id becomes an enum constant by the button's child index in the group,
            // so the button order in the layout must match the declaration order of
            // UserProjectsType. Each constant is written as its lowercase name. OTHER_PROJECTS
            // also gets a space and the typed text when etOther is not empty, giving the "name
            // plus text" form that onCreateView splits apart again.
            val selections =
                checkedButtonIds.map { id -> UserProjectsType.values()[indexOfChild(findViewById(id))] }.map {
                    "${it.nameLowerCase}${when (it) {
                        UserProjectsType.OTHER_PROJECTS -> if (etOther.textString.isNotEmpty()) " ${etOther.textString}" else ""
                        else -> ""
                    }}"
                }

            // Each selection goes as a separate "dorderio_specific_use" pair, followed by one
            // "default_ui" pair taken from the current night mode.
            lifecycleActivity?.updateUserDetails(
                *selections.map { "dorderio_specific_use" to it }.plus(
                    "default_ui" to AppCompatDelegate.getDefaultNightMode().defaultUiString
                ).toTypedArray(),
                success = {
                    setProgressVisibility(View.GONE)

                    true
                },
                completion = {
                    for (selection in selections) {
                        // One analytics event is sent per selection. Then setup completion is
                        // logged, the user details are refreshed and the hosting activity is
                        // finished, which ends the tour here. The success callback above only
                        // hides progress and returns true.
                        Analytics.logEvent("dorderio_specific_use", mapOf("value" to selection))
                    }

                    lifecycleActivity.logSetupCompleted()
                    lifecycleActivity.refreshUserDetails()

                    lifecycleActivity?.finish()
                }
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The "prefsKeyDetails" preference string becomes the message of a non-fatal error, which
        // is also passed to the support dialog. The user then goes back when fragmentsAdded holds
        // and the back stack has entries. Otherwise they are sent to the user-type screen.
        if (userType == null) {
            val error = IllegalStateException(prefs.string("prefsKeyDetails"))
            error.logAsNonFatal()
            lifecycleActivity?.requestSupport(error = error)

            if (fragmentsAdded && parentFragmentManager.backStackEntryCount > 0) {
                returnToPrevious()
                return
            }

            showScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Cache.getUserDetails()
            ?.get("dorderio_general_use")?.firstOrNull()?.let {
                // Only the first stored general use is read. A value that names no UserType
                // constant leaves userType null.
                userType = runCatching { UserType.valueOf(it.upperCaseLocaleIndependent()) }.getOrNull()
            }
    }
}
