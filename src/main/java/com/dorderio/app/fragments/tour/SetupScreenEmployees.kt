/*
 * Account-setup screen where the user picks a company size. onCreate reads the user type from the
 * cached user details, and onActivityCreated shows an error and navigates away when none was
 * found. onCreateView builds a coloured description of the cached industries on a background
 * thread, labels the size buttons from the BusinessEmployees ranges, and preselects any stored
 * size. submit maps the checked button's position back to a BusinessEmployees entry, sends it, and
 * then finishes the account setup. The order of buttons in the toggle group must match the
 * declaration order of BusinessEmployees.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import common.ScreenId
import resources.accentColor
import resources.toHexColor as colorHex
import resources.quantityString as formatPlurals
import resources.getString as formatString
import common.getString as readString
import resources.resourceId as toResourceId
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.completeAccountSetup
import com.dorderio.app.utilities.continueAfterAccountSetup
import com.dorderio.app.utilities.ensureCategoriesLoaded
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.widget.MaterialButtonToggleGroupWithoutCorners
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import helpers.fromHtml as getHtml
import resources.isTablet
import logging.log
import logging.logException
import logging.stackTraceString
import org.jetbrains.anko.uiThread
import tour.AccountSetupScreenFragment as AccountSetupFragment

class SetupScreenEmployees : AccountSetupFragment() {

    companion object {
        /**
         * Used as a back-stack threshold, so goBack runs only when at least one entry is on the
         * back stack.
         */
        private const val DEFAULT_INDEX = 0
    }

    override val screen: ScreenId = Screen.SETUP_EMPLOYEES
    override val screenInfo: ScreenId
    get() = screen
    /**
     * Stays null when dorderio_general_use is missing, holds more than one value, or names no
     * UserType.
     */
    private var userType: UserType? = null

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Returning here also skips the button labels and preselection; onActivityCreated handles
        // the null case.
        val userType = userType ?: return

       Cache.userDetails?.get("company_industry")?.let { categoryAliases ->

            setProgress(0)

            // Builds the highlighted category list in the background, then fills in the description
            runAsync {
                // Skipped when the activity is gone, and the lookup below then uses whatever
                // Cache.categories already holds.
                weakRef.get()?.activity?.let { ensureCategoriesLoaded(it) }

                var categoriesString = ""
                // Only aliases with a cached, named category contribute. Each name is HTML-escaped
                // and wrapped in an accent-coloured font tag. The first name is appended as is,
                // and each later one is passed through syntax_enumeration first. For aliases a and
                // b, A is appended bare and B is appended in enumerated form.
                categoryAliases.forEach { alias ->
                    val category = Cache.categories.find { it.alias == alias }

                    category?.name?.let { description ->
                        var colored = "<font color='" + colorHex(accentColor(this@SetupScreenEmployees)) + "'>" + TextUtils.htmlEncode(description) + "</font>"

                        if (categoriesString.isNotEmpty())
                            colored = formatString(R.string.syntax_enumeration, colored)

                        categoriesString += colored
                    }
                }

                // When no alias matched, there is nothing to show, so this is treated as an
                // inconsistent state: the stored details are logged, a contact dialog appears, and
                // the user is sent back or to business setup.
                if (categoriesString.isNotEmpty())
                    uiThread {
                        it.view?.findViewById<com.dorderio.core.view.TextView>(R.id.tvDescription)?.text = (
                            formatString(R.string.i_want_to_create_content_for_s, userType.getHtmlTitle(activity)) + "\n" +
                            formatString((
                                when (userType) {
                                    // Nonprofits get the expertise wording; every other user type
                                    // gets the business wording.
                                    UserType.NONPROFIT -> R.string.our_main_area_of_expertise_is_s_and_our_organization_has
                                    else -> R.string.our_main_business_is_s_and_the_company_has
                                }
                            ), categoriesString)
                        ).getHtml()

                        it.setProgress(View.GONE)
                    }
                else uiThread {
                    val e = IllegalStateException(getPrefs().readString("prefsKeyDetails"))
                    logException(e)

                    it.setProgress(View.GONE)

                    activity?.showContactErrorDialog(exception = e)

                    if (isTablet && parentFragmentManager.backStackEntryCount > DEFAULT_INDEX)
                        goBack()
                    else
                        showScreen(Screen.SETUP_BUSINESS)
                }
            }
        }

        // Range entries get button ids built from their amounts: for example, min 10 and max 49
        // give rb10to49, and an open-ended maximum gives rbNplus. Entries with equal amounts keep
        // their layout text.
        BusinessEmployees.values().forEach { count ->
            if (count.minAmount != count.maxAmount) {
                if (count.maxAmount < Int.MAX_VALUE)
                    requireView().findViewById<TextView>(("rb" + count.minAmount + "to" + count.maxAmount).toResourceId("id")).text =
                        formatPlurals(R.plurals.p_d2_to_d1_employees, count.maxAmount, count.minAmount)
                else
                    requireView().findViewById<TextView>(("rb" + count.minAmount + "plus").toResourceId("id")).text =
                        formatPlurals(R.plurals.p_plus_employees, count.minAmount)
            }
        }

        // Continue is enabled only while some button is checked. The line after sets the initial
        // state, because the listener fires only on later changes.
        requireView().findViewById<MaterialButtonToggleGroupWithoutCorners>(R.id.rgEmployees).addOnButtonCheckedListener { group, _, _ ->
            enableOnTap(group.checkedButtonIds.isNotEmpty())
        }

        enableOnTap(requireView().findViewById<MaterialButtonToggleGroupWithoutCorners>(R.id.rgEmployees).checkedButtonIds.isNotEmpty())

        try {
            // Applied only when exactly one stored value exists. It is upper-cased and prefixed
            // with N to form the enum name, then mapped to a button id using the same scheme as
            // the labels. Any failure, such as an unknown name or a missing id, is logged at level
            // 2 and leaves nothing selected.
            Cache.userDetails?.get("company_size")?.singleOrNull()?.let {
                val rawCount = BusinessEmployees.valueOf("N" + it.upperCaseLocaleIndependent())
                requireView().findViewById<MaterialButtonToggleGroupWithoutCorners>(R.id.rgEmployees).check(
                        if (rawCount.minAmount == rawCount.maxAmount)
                            ("rb" + rawCount.minAmount).toResourceId("id")
                        else if (rawCount.maxAmount < Int.MAX_VALUE)
                            ("rb" + rawCount.minAmount + "to" + rawCount.maxAmount).toResourceId("id")
                        else
                            ("rb" + rawCount.minAmount + "plus").toResourceId("id")
                )
            }
        } catch (e: Throwable) {
            log(2, stackTraceString(e))
        }
    }

    override fun submit() {
        // Returns early when canFinishSetup is false.
        if (!canFinishSetup())
            return

        val rgEmployees = view?.findViewById<MaterialButtonToggleGroupWithoutCorners>(R.id.rgEmployees)
        if (rgEmployees != null) {
            setProgress(0)
            // The checked button's position among the group's children indexes
            // BusinessEmployees.values().
            val selection = BusinessEmployees.values()[rgEmployees.indexOfChild(rgEmployees.findViewById(rgEmployees.checkedButtonId))]
            // company_size is sent as the lower-case enum name without its first character,
            // reversing the N prefix added when reading it. Progress is hidden on the UI thread.
            // onComplete records the value in analytics, completes the setup, continues, and
            // finishes the activity.
            activity?.updateUserDetails(
                    arrayOf(
                            "default_ui" to AppCompatDelegate.getDefaultNightMode().modeName(),
                            "company_size" to selection.nameLowerCase.substring(1)
                    ),
                    resultOnUiThread = {
                        setProgress(View.GONE)
                        true
                    },
                    onComplete = {
                        Analytics.trackEvent("company_size", mapOf("value" to selection.nameLowerCase.substring(1)))

                        activity.completeAccountSetup()
                        activity.continueAfterAccountSetup()
                        activity?.finish()
                    }
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreate has tried to resolve the user type. On a tablet with back-stack
        // entries it goes back; otherwise it shows the user-type screen.
        if (userType == null) {
            val e = IllegalStateException(getPrefs().readString("prefsKeyDetails"))
            logException(e)

            activity?.showContactErrorDialog(exception = e)

            if (isTablet && parentFragmentManager.backStackEntryCount > DEFAULT_INDEX)
                goBack()
            else
                showScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // runCatching turns an unrecognised value into null instead of throwing.
        userType = Cache.userDetails?.get("dorderio_general_use")?.singleOrNull()?.let { runCatching { UserType.valueOf(it.upperCaseLocaleIndependent()) }.getOrNull() }
    }

    /**
     * The layout must provide rgEmployees, tvDescription and every rb id built above.
     */
    override val layoutId = R.layout.fragment_setup_employees

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
