/*
 * Drives the business step of the account setup dialogs and shows one of two forms, depending on
 * the user type that onCreate reads from cached user details. CLIENTS users pick a setup kind, an
 * employee count that only agencies see, and a set of service checkboxes. Other users pick the
 * business age, industry category, employee count and role. onCreateView fills in selections from
 * saved instance state first and from Cache.userDetails otherwise, and onSaveInstanceState stores
 * the chosen age, setup and category. The positive button is wired to submit(), which validates,
 * saves through updateUserDetailsWithDefaults, tracks analytics and opens the next screen.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import analytics.Analytics
import org.jetbrains.anko.uiThread
import common.get
import resources.getString as getStringRes
import com.dorderio.app.model.BusinessCategory as RateApp
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusinessAge
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.BusinessRole
import com.dorderio.app.model.BusinessService
import com.dorderio.app.model.BusinessSetup
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetailsWithDefaults
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.iToast as showViewToastRes
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import setup.SetupAccountDialog as DialogFragmentBase
import kotlinx.android.synthetic.main.dialog_setup_business.*
import logging.log
import logging.logException
import logging.stackTraceString
import com.dorderio.core.util.toolbarActivity
import analytics.eventParamsOf as paramsOf
import views.setTextColorRes
import extensions.lifecycleActivity

class SetupBusiness : DialogFragmentBase() {

    override val screen = DialogScreen.SETUP_BUSINESS
    override val layoutResId = R.layout.dialog_setup_business
    override val position = 1

    /**
     * Set only in onCreate from the first "dorderio_general_use" value. It stays null when that
     * value is missing or is not a UserType name.
     */
    private var userType: UserType? = null

    /**
     * Current industry choice, written only by showCategory. A null value is allowed and is
     * submitted as an empty alias.
     */
    private var category: RateApp? = null

    /**
     * Current age choice, written only by setAge. When it is null, submit rejects the non-client
     * form.
     */
    private var age: BusinessAge? = null

    /**
     * Current setup choice, written only by setSetup. When it is null, submit rejects the client
     * form.
     */
    private var setup: BusinessSetup? = null

    /**
     * The positive button gets a do-nothing listener here so the button exists. Its real handler
     * is attached in onDialogShown. Back returns to the user type screen.
     */
    override fun setUpDialogBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.next, DismissListener)
        db.setNegativeButton(R.string.back) { _, _ -> showDialog(DialogScreen.SETUP_USER_TYPE) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpScreen()

        // With no user type, none of the views are wired. onActivityCreated then reports the
        // problem and redirects.
        if (userType == null)
            return

        tvTitle.setText(when (userType) {
            UserType.CLIENTS -> R.string.great_now_lets_learn_about_the_business_you_work_for
            UserType.NOT_FOR_PROFIT -> R.string.great_now_lets_learn_about_the_your_not_for_profit
            else -> R.string.great_now_lets_learn_about_your_business
        })

        tvMessage.setText(
                when (userType) {
                    UserType.CLIENTS -> R.string.i_am_set_up_as
                    UserType.NOT_FOR_PROFIT -> R.string.how_new_is_the_organization_q
                    else -> R.string.how_new_is_the_business_q
                }
        )

        // The client form shows the setup card and the services list and hides age, industry,
        // employees and role. Employees reappear only when setSetup picks AGENCY.
        if (userType == UserType.CLIENTS) {
            bAgency.setOnClickListener { setSetup(BusinessSetup.AGENCY) }
            bFreelancer.setOnClickListener { setSetup(BusinessSetup.FREELANCER) }
            cbOther.setOnCheckedChangeListener { _, isChecked ->
                etOther.visibility = if (isChecked) View.VISIBLE else View.GONE
                if (!isChecked)
                    etOther.clearFocus()
            }
            etOther.onImeAction { submit() }

            cvBusinessAge.visibility = View.GONE
            cvBusinessSetup.visibility = View.VISIBLE
            sIndustry.visibility = View.GONE
            sEmployees.visibility = View.GONE
            sRole.visibility = View.GONE
            llServices.visibility = View.VISIBLE

            // Saved state takes priority over cached details, so a rotation keeps choices that
            // have not been submitted yet. The stored int is an ordinal written by
            // onSaveInstanceState.
            if (savedInstanceState?.containsKey("setup") == true)
                setSetup(BusinessSetup.values()[savedInstanceState.getInt("setup")])
            else {
                // submit stores lowercase enum names, so the value is uppercased before valueOf. A
                // value that is not a BusinessSetup name throws and is only logged, leaving
                // nothing selected.
                Cache.userDetails!!["company_status"]?.firstOrNull()?.let { statusValue ->
                    try {
                        setSetup(BusinessSetup.valueOf(statusValue.upperCaseLocaleIndependent()))
                    } catch (e: Throwable) {
                        log(2, stackTraceString(e))
                    }
                }
            }

            // Each stored service checks the llServices child at its enum ordinal, so the children
            // must follow BusinessService order. A value carrying typed text fails valueOf. If it
            // contains the lowercase OTHER_SERVICE name, the text after that name goes back into
            // etOther and the Other box is checked.
            Cache.userDetails!!["dorderio_specific_use"]?.forEach { valueName ->
                try {
                    ((llServices.getChildAt(BusinessService.valueOf(valueName.upperCaseLocaleIndependent()).ordinal) as CheckBox)).isChecked = true
                } catch (e: Throwable) {
                    log(2, stackTraceString(e))

                    if (valueName.contains(BusinessService.OTHER_SERVICE.nameLowerCase())) {
                        etOther.setText(valueName.substringAfter(BusinessService.OTHER_SERVICE.nameLowerCase()).trim().toString()) // It was an "Other" type
                        cbOther.isChecked = true
                    }
                }
            }
        } else {
            bNotLaunched.setOnClickListener { setAge(BusinessAge.NOT_LAUNCHED) }
            bNew.setOnClickListener { setAge(BusinessAge.NEW) }
            bEstablished.setOnClickListener { setAge(BusinessAge.ESTABLISHED) }

            // Touches on the industry spinner open the category picker instead of its dropdown.
            // Returning true consumes every touch, so the dropdown never opens. The chosen
            // category comes back through onEventMainThread.
            sIndustry.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP)
                    toolbarActivity?.showDialog(DialogScreen.BUSINESS_CATEGORY_PICKER)
                true
            }

            if (savedInstanceState?.containsKey("age") == true)
                setAge(BusinessAge.values()[savedInstanceState.getInt("age")])
            else {
                Cache.userDetails!!["company_status"]?.firstOrNull()?.let { statusValue ->
                    try {
                        setAge(BusinessAge.valueOf(statusValue.upperCaseLocaleIndependent()))
                    } catch (e: Throwable) {
                        log(2, stackTraceString(e))
                    }
                }
            }

            when {
                savedInstanceState?.containsKey("category") == true -> {
                    // The saved category is serialized as a whole object, so it is restored
                    // without reloading the category list.
                    showCategory(savedInstanceState.getDeserialized<RateApp>("category", object : TypeToken<RateApp>() {})!!)
                }
                else -> Cache.userDetails!!["company_industry"]?.firstOrNull()?.let { categoryAlias ->
                    loadingIndicator(View.VISIBLE)

                    // Categories load off the main thread through weakRef, so a fragment that is
                    // already gone skips the load. The UI callback reaches the fragment as it.
                    runAsync {
                        weakRef.get()?.lifecycleActivity?.loadBusinessCategories()

                        // If loading fails or no category has this alias, the spinner stays empty
                        // and only the loading indicator is hidden.
                        val category = Cache.filteredCategories.firstOrNull { it.alias == categoryAlias }

                        uiThread {
                            it.loadingIndicator(View.GONE)

                            if (category != null)
                                it.showCategory(category)
                        }
                    }
                }
            }

            // BUSINESS users never see the role spinner, but it is preset to FOUNDER_CEO so
            // submit's role check passes. Positions are ordinal + 1 because position 0 is a
            // placeholder, so ordinal 2 maps to position 3.
            if (userType == UserType.BUSINESS) {
                sRole.visibility = View.GONE
                sRole.setSelection(BusinessRole.FOUNDER_CEO.ordinal + 1)
            } else {
                // Unlike the status lookups, this valueOf is not wrapped in try. A stored name
                // that is not a BusinessRole therefore propagates the exception.
                Cache.userDetails!!["role"]?.firstOrNull()?.let { roleName ->
                    sRole.setSelection(BusinessRole.valueOf(roleName.upperCaseLocaleIndependent()).ordinal + 1)
                }
            }
        }

        // Both forms run this step. submit stores the size without its first character, so the "N"
        // is put back before valueOf. Empty values are skipped by takeIf.
        Cache.userDetails!!["company_size"]?.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { sizeName ->
            sEmployees.setSelection(BusinessEmployees.valueOf("N${sizeName.upperCaseLocaleIndependent()}").ordinal + 1)
        }
    }

    /**
     * Choices are stored as ordinals and restored by indexing values(). Category is stored through
     * putSerialized.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        age?.let { outState.putInt("age", it.ordinal) }
        setup?.let { outState.putInt("setup", it.ordinal) }
        category?.let { outState.putSerialized("category", it) }
    }

    /**
     * Replacing the click listener after the dialog is shown stops AlertDialog from dismissing on
     * each click. submit alone decides whether to move on.
     */
    override fun onDialogShown(d: AlertDialog) {
        super.onDialogShown(d)
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    /**
     * Exactly one of the three options gets the gray2 background and gray7 text. The others get
     * background 0, which clears it, and gray5 text.
     */
    private fun setAge(age: BusinessAge) {
        this.age = age
        flNotLaunched.setBackgroundResource(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray2 else 0)
        setTextColorRes(bNotLaunched, if (age == BusinessAge.NOT_LAUNCHED) R.color.gray7 else R.color.gray5)
        flNew.setBackgroundResource(if (age == BusinessAge.NEW) R.color.gray2 else 0)
        setTextColorRes(bNew, if (age == BusinessAge.NEW) R.color.gray7 else R.color.gray5)
        flEstablished.setBackgroundResource(if (age == BusinessAge.ESTABLISHED) R.color.gray2 else 0)
        setTextColorRes(bEstablished, if (age == BusinessAge.ESTABLISHED) R.color.gray7 else R.color.gray5)
    }

    /**
     * Works like setAge, but also shows the employees spinner only for AGENCY. submit ignores that
     * spinner for FREELANCER even if a size was picked earlier.
     */
    private fun setSetup(setup: BusinessSetup) {
        this.setup = setup
        sEmployees.visibility = if (setup == BusinessSetup.AGENCY) View.VISIBLE else View.GONE
        flAgency.setBackgroundResource(if (setup == BusinessSetup.AGENCY) R.color.gray2 else 0)
        setTextColorRes(bAgency, if (setup == BusinessSetup.AGENCY) R.color.gray7 else R.color.gray5)
        flFreelancer.setBackgroundResource(if (setup == BusinessSetup.FREELANCER) R.color.gray2 else 0)
        setTextColorRes(bFreelancer, if (setup == BusinessSetup.FREELANCER) R.color.gray7 else R.color.gray5)
    }

    /**
     * The category is prepared and stored before the view check. The inline return leaves
     * showCategory when no activity is attached, and the spinner is left unchanged. The adapter
     * holds a single entry: the name, or the error string when the name is null.
     */
    private fun showCategory(category: RateApp) {
        category.prepare()
        this.category = category
        sIndustry?.run {
            (lifecycleActivity ?: return).run {
                arrayOf(category.name ?: getStringRes(R.string.error)).let {
                    adapter = ArrayAdapter<String>(this, R.layout.item_spinner, it).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                }
            }
        }
    }

    /**
     * Checks form one else-if chain, so only the first failing check shows a toast. While
     * progressMain is visible, a valid form falls through every branch and nothing is sent twice.
     */
    private fun submit() {
        // Checked services are read back by child index, which mirrors the ordinal mapping used in
        // onCreateView.
        val services = if (userType == UserType.CLIENTS)
            (0 until llServices.childCount).mapNotNull { index ->
                val cb = llServices.getChildAt(index) as CheckBox
                if (cb.isChecked)
                    BusinessService.values()[index]
                else
                    null
            }
        else
            emptyList()

        if (userType == UserType.CLIENTS && setup == null)
            cvBusinessSetup.showViewToastRes(R.string.select_an_option)
        else if (userType == UserType.CLIENTS && services.isEmpty())
            llServices.showViewToastRes(R.string.please_select_at_least_one_option)
        else if (userType == UserType.CLIENTS && progressMain?.visibility != View.VISIBLE) {
            loadingIndicator(View.VISIBLE)

            // One is subtracted for the placeholder. An agency left on the placeholder gets null
            // employees and sends an empty company_size.
            val employees = if (setup == BusinessSetup.AGENCY && sEmployees.selectedItemPosition > 0)
                BusinessEmployees.values()[sEmployees.selectedItemPosition - 1]
            else
                null

            // OTHER_SERVICE with the text "Print" becomes its lowercase name, a space, then
            // "Print". onCreateView parses that same form back.
            val serviceValues = services.map {
                "${it.nameLowerCase()}${if (it == BusinessService.OTHER_SERVICE && etOther.textString.isNotEmpty()) " ${etOther.textString}" else ""}"
            }

            // Each service is sent as its own "dorderio_specific_use" pair, so the key repeats
            // once per checked box. On success, an employee minimum above 9 leads to SETUP_LEAD.
            // No employees counts as 0 and leads to SETUP_FORMATS.
            lifecycleActivity?.updateUserDetailsWithDefaults("company_status" to setup!!.nameLowerCase(), "company_size" to (employees?.nameLowerCase()?.substring(1) ?: ""), *serviceValues.map { "dorderio_specific_use" to it }.toTypedArray(), failure = {
                loadingIndicator(View.GONE)
                true
            }, success = {
                Analytics.trackEvent("company_status", paramsOf("value", setup!!.nameLowerCase()))

                employees?.let {
                    // substring(1) drops the first character of the name, matching the "N" that
                    // onCreateView adds back.
                    Analytics.trackEvent("company_size", paramsOf("value", it.nameLowerCase().substring(1)))
                }

                serviceValues.forEach {
                    // One analytics event is tracked per service value, including any typed Other
                    // text.
                    Analytics.trackEvent("dorderio_specific_use", paramsOf("value", it))
                }

                showDialog(if ((employees?.minAmount ?: 0) > 9) DialogScreen.SETUP_LEAD else DialogScreen.SETUP_FORMATS)
            })
        } else if (userType != UserType.CLIENTS && age === null)
            // Non-client checks run in the order age, employees, role. Spinner position 0 is the
            // unselected placeholder.
            cvBusinessAge.showViewToastRes(R.string.select_an_option)
        else if (userType != UserType.CLIENTS && sEmployees.selectedItemPosition == 0)
            sEmployees.showViewToastRes(R.string.select_an_option)
        else if (userType != UserType.CLIENTS && sRole.selectedItemPosition == 0)
            sRole.showViewToastRes(R.string.select_an_option)
        else if (userType != UserType.CLIENTS && progressMain?.visibility != View.VISIBLE) {
            loadingIndicator(View.VISIBLE)
            // Industry is optional: a missing category is sent as an empty string, and its
            // analytics event is skipped.
            val category = this.category?.alias ?: ""
            // These indexes cannot be -1 because the checks above already rejected position 0.
            val employees = BusinessEmployees.values()[sEmployees.selectedItemPosition - 1]
            val role = BusinessRole.values()[sRole.selectedItemPosition - 1]

            lifecycleActivity?.updateUserDetailsWithDefaults("company_status" to age!!.nameLowerCase(), "company_industry" to category, "company_size" to employees.nameLowerCase().substring(1), "role" to role.nameLowerCase(), failure = {
                loadingIndicator(View.GONE)
                true
            }, success = {
                Analytics.trackEvent("company_status", paramsOf("value", age!!.nameLowerCase()))

                if (category.isNotEmpty()) {
                    Analytics.trackEvent("company_industry", paramsOf("value", category))
                }

                Analytics.trackEvent("company_size", paramsOf("value", employees.nameLowerCase().substring(1)))

                Analytics.trackEvent("role", paramsOf("value", role.nameLowerCase()))

                showDialog(if (employees.minAmount > 9) DialogScreen.SETUP_LEAD else DialogScreen.SETUP_FORMATS)
            })
        }
    }

    /**
     * The user type is read here, before the view is created, because onCreateView branches on it.
     * runCatching turns an unknown name into null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Cache.userDetails?.get("dorderio_general_use")?.firstOrNull()?.let {
            userType = runCatching { UserType.valueOf(it.upperCaseLocaleIndependent()) }.getOrNull()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing type is logged with the stored details pref as the message. An error dialog is
        // shown and the flow returns to the user type screen.
        if (userType === null) {
            val e = IllegalStateException(prefs["prefsKeyDetails"])
            logException(e)
            lifecycleActivity?.showContactErrorDialog(throwable = e)
            showDialog(DialogScreen.SETUP_USER_TYPE)
        }
    }

    /**
     * cmdCategorySelected carries the RateApp chosen in the picker opened from the industry
     * spinner. Any other command is ignored.
     */
    fun onEventMainThread(e: Event) {
        when (e.command) {
            "cmdCategorySelected" -> {
                showCategory(e.data as RateApp)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A no-op listener, so that clicking the positive button does nothing until onDialogShown
     * replaces it.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) = Unit
    }
}
