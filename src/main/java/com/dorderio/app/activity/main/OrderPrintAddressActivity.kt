/*
 * Runs the address step of a print order. The user either picks a suggestion from an autocomplete
 * field or fills a full address form. The input is checked, saved to the business/address
 * endpoint, and then written into the print order with a PUT. Choosing a suggestion builds an
 * Address, and any problem switches the screen to manual entry, where validateForm checks the
 * form. The state field resolves its text against a per-country map of codes to names that
 * setCountry loads, and keeps the resolved code in its tag. Saving runs through
 * updateAddressAndOrder and then updateOrder, and ends in the subclass hook
 * continueWithShippingMethod. Order, address, shipping method, view mode and state code survive
 * recreation through the saved instance state.
 */
package com.dorderio.app.activity.main

import adapters.SuggestionAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import config.ConfigLoader as ApiHeaders
import extensions.withArguments
import resources.getString as formatRes
import helpers.hideKeyboard
import common.getString as readString
import common.defaultPrefs as sharedPrefs
import com.dorderio.app.utilities.showKeyboard
import resources.getString as stringRes
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchStates
import com.dorderio.app.utilities.getUserFirstName
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.addTextEditedListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.setCanBeFocused
import com.dorderio.core.util.textString
import com.dorderio.core.util.serialized as toJsonTyped
import com.dorderio.flyers.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import config.AddressRules
import analytics.Analytics
import kotlinx.android.synthetic.main.activity_order_print_address.*
import com.dorderio.app.model.Address
import com.dorderio.app.model.AddressSuggestion
import com.dorderio.app.model.Country
import com.dorderio.app.model.PrintOrder
import org.json.JSONArray
import org.json.JSONObject
import ui.clearError
import logging.log
import views.setErrorRes
import ui.showError as setErrorText
import java.text.Collator
import java.util.Locale

/**
 * Subclasses supply where the chosen address goes: setSelectedAddress, setSavedAddress,
 * applyOrderAddress and continueWithShippingMethod. They may also turn on business behaviour
 * through isBusinessOrder, which adds the country picker, sends the form's country and skips the
 * filter that limits saved addresses to the order's country.
 */
abstract class OrderPrintAddressActivity : ToolbarActivity() {
    /**
     * Assigned in onCreate from the saved state, then from the intent extras, and otherwise an
     * empty PrintOrder. It is replaced by the server's copy after each successful order update.
     */
    lateinit var order: PrintOrder
    /**
     * The address already saved on the server for this order. It is the baseline that
     * addressHasChanges and validateForm compare the form against, and a null value means every
     * save is a POST of a new address.
     */
    var currentAddress: Address? = null
    /**
     * When this is null, neither validateForm nor the end of updateOrder can proceed to the next
     * screen, because continueWithShippingMethod needs both an address and a shipping method.
     */
    var shippingMethod: ShippingMethod? = null
    /**
     * True while the full form is shown instead of the autocomplete field. enterManualAddress sets
     * it and tryPopCurrentScreen clears it. It is restored in onCreate and applied to the views in
     * onCreateView.
     */
    private var enteringFullAddress = false

    /** Set to true when going back must not return to the autocomplete view. */
    private var preventReturnToAutocomplete = false
    /**
     * While this is true, the setProgressVisibility override ignores requests to hide the progress
     * indicator, so nested calls made during the address fetch cannot hide it early.
     */
    private var fetchingAddresses = false

    /**
     * Set before the address field's text is changed in code. The field's text listener consumes
     * it, resets it and skips the suggestion lookup exactly once.
     */
    protected var skipNextAddressChange = false

    private var lastLatLng: LatLng? = null

    /**
     * Backs the dropdown adapter, so a clicked position in the dropdown indexes this list
     * directly. Its toString values are also used to spot when the field already shows a chosen
     * suggestion.
     */
    var suggestions: List<AddressSuggestion>? = null

    /**
     * Maps state codes to display names for the current country. When it is empty, the state field
     * becomes a normal editable text field instead of a resolved picker.
     */
    var states: Map<String, String> = emptyMap()

    /**
     * The watcher currently attached to the state field. It is kept so that setState can detach
     * the previous one before installing a new one, which stops two resolvers from running on the
     * same field.
     */
    var stateTextWatcher: TextWatcher? = null

    /**
     * A state code read back from the saved instance state. setState uses it in preference to the
     * field's own tag, and setCountry clears it once states have loaded, so it is applied only to
     * the first resolution after recreation.
     */
    private var restoredStateCode: String? = null

    /**
     * Loads the saved addresses and either opens the address picker or falls back to an empty
     * selection. The id passed in is handed to the picker under argPreventDeletionOfAddressId,
     * with 0 when it is null.
     */
    fun fetchExistingAddresses(preventDeletionOfId: Long?) {
        // Must be set before the progress indicator is shown, so that hide requests made by calls
        // inside the callback, such as fillAddressFields reaching setCountry, are ignored until
        // the fetch has finished.
        fetchingAddresses = true
        setProgressVisibility(View.VISIBLE)

        FirestarterK<JSONArray>(
            this, "business/address",
            baseUrl = ApiHeaders.baseUrl
        ) {
            // A 204 response with no body counts as an empty list, while an unparseable body
            // yields null. For non-business orders, only addresses in the order's country are
            // kept, and the current address is always dropped from the list. For example, with
            // three saved addresses, one of which is the current address and one of which is in
            // another country, a non-business order keeps one.
            val addresses = (it.data?.toString()?.let { json -> deserialize(json, object : TypeToken<List<Address>>() {}) }
                ?: if (it.statusCode == 204) emptyList<Address>() else null)
                ?.filter { address ->
                    (isBusinessOrder() || address.country == order.country) && address.id != currentAddress?.id
                }

            when {
                // If nothing remains after filtering, the selection is cleared and the form is
                // refilled from prefilledAddress.
                addresses?.isEmpty() == true -> {
                    setSelectedAddress(null)
                    fillAddressFields()
                }
                (addresses?.size ?: 0) > 0 -> {
                    // The remaining addresses are serialized as a typed JSON list into the dialog
                    // arguments. Its answer comes back through the cmdAddressSelected event.
                    val fragment = DialogScreen.ADDRESS_PICKER.create()
                    fragment.withArguments(
                        "argAddresses" to addresses!!.toJsonTyped(object : TypeToken<List<Address>>() {}),
                        "argPreventDeletionOfAddressId" to (preventDeletionOfId ?: 0L)
                    )
                    showDialog(fragment)
                }
                else -> {
                    // A null list here means the response could not be read. If a body was
                    // present, the contact error dialog is shown; with no body at all, a
                    // processing toast is shown instead.
                    if (it.data != null)
                        showContactErrorDialog()
                    else
                        toastRequestProcessingError()
                }
            }

            // The flag must be cleared before the hide call below, or the override would swallow
            // that hide and leave the progress indicator visible.
            fetchingAddresses = false
            setProgressVisibility(View.GONE)
        }
    }

    /**
     * Builds a new address with no id from the order's country, lower-cased, and the user's known
     * details. It is used to prefill the form when there is no saved address.
     */
    protected fun prefilledAddress() = Address().also { address ->
        address.country = order.country?.lowerCaseLocaleIndependent()
        address.firstName = getUserFirstName()
        // The last name comes from the user details first. If none is there, it is the part of the
        // stored username after the first space; for example, "A B C" gives "B C". A username with
        // no space gives null.
        address.lastName = Cache.userDetails?.get(BrandKitField.LAST_NAME.jsonName)?.firstOrNull()
                ?: sharedPrefs().readString("username").takeIf { ' ' in it }?.substringAfter(' ')
        // The email is taken from the company email first, then from the brand-kit email, and
        // finally from the stored user email.
        address.email = Cache.userDetails?.get("company_email")?.firstOrNull()
                ?: Cache.userDetails?.get(BrandKitField.EMAIL.jsonName)?.firstOrNull()
                ?: sharedPrefs().readString("user_email")
    }

    /** True if there is no saved address yet or the contact details differ from it. */
    protected fun addressHasChanges(): Boolean {
        // Only the contact and tax fields are compared here, each against the saved value with
        // null treated as an empty string. validateForm adds its own checks for the address lines,
        // city, state, postcode and country.
        val address = currentAddress ?: return true

        return !(etCompanyName.textString == address.company.orEmpty()
                && etFirstName.textString == address.firstName.orEmpty()
                && etLastName.textString == address.lastName.orEmpty()
                && etEmail.textString == address.email.orEmpty()
                && etPhoneNumber.textString == address.phone.orEmpty()
                && etFederalTaxId.textString == address.federalTaxId.orEmpty()
                && etStateTaxId.textString == address.stateTaxId.orEmpty())
    }

    /**
     * Reconfigures the form for a country code, which is kept in the country field's tag. Calling
     * it again with the same code only re-resolves the state text.
     */
    fun setCountry(code: String) {
        if (code != etCountry.tag) {
            etCountry.tag = code

            // The first matching case wins. A visible state tax id field gives the
            // registration-state label. A country outside countriesWithRegions gives the optional
            // region label, the US gives "state", and any other country gives the required region
            // label.
            tilState.hint = stringRes(
                when {
                    tilStateTaxId.isVisible -> R.string.registration_state
                    code !in AddressRules.countriesWithRegions -> R.string.address_label_region_generic_optional
                    code == Locale.US.country -> R.string.state
                    else -> R.string.address_label_region_generic
                }
            )

            // The state field is locked to non-editable text until the country's states arrive.
            // setState then unlocks it again if the map turns out to be empty.
            etState.setCanBeFocused(false)
            etState.isLongClickable = false
            etState.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etState.setOnTouchListener(null)

            // A country with no entry in taxIdConfigs gets a default TaxIdConfig. The business
            // switch is shown only when the federal tax id field is shown.
            val taxIdConfig = AddressRules.taxIdConfigs[code] ?: Address.TaxIdConfig()

            tilFederalTaxId.isVisible = if (isBusinessOrder()) taxIdConfig.federalTaxIdVisibleForBusiness else taxIdConfig.federalTaxIdVisible
            sBusiness.isVisible = tilFederalTaxId.isVisible && taxIdConfig.businessSwitchVisible

            // The hint and the state tax id visibility depend on whether the business switch is
            // both shown and on. TaxIdCheckedChangeListener repeats this logic whenever the switch
            // is toggled.
            val isBusinessOrder = sBusiness.isVisible && sBusiness.isChecked
            val federalTaxIdHint = if (isBusinessOrder) taxIdConfig.federalTaxIdHintForBusiness else taxIdConfig.federalTaxIdHint
            tilFederalTaxId.hint = if (federalTaxIdHint != null)
                formatRes(R.string.s1_s2_in_brackets, stringRes(R.string.federal_tax_id), federalTaxIdHint) else
                stringRes(R.string.federal_tax_id)

            val stateTaxIdHint = taxIdConfig.stateTaxIdHint
            tilStateTaxId.hint = if (stateTaxIdHint != null)
                formatRes(R.string.s1_s2_in_brackets, stringRes(R.string.state_tax_id), stateTaxIdHint) else
                stringRes(R.string.state_tax_id)

            tilStateTaxId.isVisible = tilFederalTaxId.isVisible && if (isBusinessOrder)
                taxIdConfig.stateTaxIdVisibleForBusiness
            else
                taxIdConfig.stateTaxIdVisible

            // A listener is attached only while the switch is visible, and it captures this
            // country's config. A hidden switch gets no listener, so a stale config cannot run
            // later.
            if (sBusiness.isVisible)
                sBusiness.setOnCheckedChangeListener(TaxIdCheckedChangeListener(taxIdConfig))
            else
                sBusiness.setOnCheckedChangeListener(null)

            // The progress indicator is hidden again only when the states callback runs, so it
            // covers the states request.
            setProgressVisibility(View.VISIBLE)

            // Replaces the code with the country's display name once it is fetched. The code
            // itself stays in the tag.
            fetchCountry(code) {
                etCountry.setText(it.name)
            }

            // A null result is stored as an empty map, which makes the state field free text. The
            // state is then resolved against the new map, and the restored code is cleared so that
            // later calls fall back to the field's tag or text.
            fetchStates(code, { showContactErrorDialog(null, it) }) { states ->
                this.states = states ?: LinkedHashMap()

                etState.setState()
                restoredStateCode = null

                setProgressVisibility(View.GONE)
            }
        } else {
            etState.setState()
        }
    }

    /**
     * @param[stateCode] state code or name to match against the known states
     * @param[county] region name tried when [stateCode] matches no state
     * @param[city] tried first for UK orders
     */
    private fun EditText.setState(
        stateCode: String? = restoredStateCode ?: tag?.toString() ?: textString,
        county: String? = null,
        city: String? = null
    ) {
        // Parameters default to the code restored from saved state, then to the field's tag, then
        // to its visible text. Any earlier watcher is removed so that only one resolver stays
        // attached to the field.
        stateTextWatcher?.let { removeTextChangedListener(it) }

        // With known states, the field shows only resolved values. Each text change is matched to
        // a state and rewritten, and a value that cannot be matched is cleared.
        if (states.isNotEmpty()) {
            setCanBeFocused(false)
            isLongClickable = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            // Splits on runs of spaces, each optionally preceded by a comma. For example, "Greater
            // London, England" becomes "Greater", "London" and "England".
            val splitRegex = Regex(",? +")

            // A Java collator at primary strength disregards differences in case and accents.
            // Comparisons such as "quebec" against "Québec" therefore count as equal.
            val ignoringCaseAndAccents = Collator.getInstance(getUserLocale()).apply {
                decomposition = Collator.NO_DECOMPOSITION
                strength = Collator.PRIMARY
            }

            stateTextWatcher = addTextEditedListener {
                // The watcher only acts while a watcher is registered in stateTextWatcher. It
                // removes that watcher before writing, because the setText calls below would
                // otherwise fire it again.
                this@OrderPrintAddressActivity.stateTextWatcher?.let { tw ->
                    val value = it.toString()
                    val searchWords = value.split(splitRegex)

                    // We're going to modify the value at the end of the block, we need to remove the listener to prevent an infinite loop
                    this@setState.removeTextChangedListener(tw)

                    // An exact code key wins first. For example, with {"CA" to "California"},
                    // typing "CA" sets the tag to "CA" and the text to the s1_s2_in_brackets
                    // format of "California" and "CA".
                    if (value.isNotEmpty() && states.containsKey(value)) {
                        this@setState.tag = value
                        this@setState.setText(formatRes(R.string.s1_s2_in_brackets, states.getValue(value), value))
                    } else if (value.isNotEmpty()) {
                        // Next, a whole-name match is tried with the collator. Only when a county
                        // was passed is the word match tried: any capitalised word of a state name
                        // equal to any capitalised word of the text. For example, "City of London"
                        // matches a state "London" through the word "London"; "of" is skipped
                        // because it is not capitalised.
                        val entry = states.entries.firstOrNull { ignoringCaseAndAccents.equals(it.value, value) } ?: county?.let { _ ->
                            states.entries.firstOrNull { entry ->
                                // Match capitalised words of the region name against those of the search text
                                entry.value.split(splitRegex).any { regionWord ->
                                    regionWord.getOrNull(0)?.isUpperCase() == true && searchWords.any { searchWord ->
                                        searchWord.getOrNull(0)?.isUpperCase() == true && ignoringCaseAndAccents.equals(regionWord, searchWord)
                                    }
                                }
                            }
                        }

                        // On a match, the tag takes the code and the text is rewritten in the same
                        // name-and-code format. Without a match, both are cleared, so a null tag
                        // after setText means "unresolved".
                        if (entry != null) {
                            val (code, name) = entry

                            this@setState.tag = code
                            this@setState.setText(formatRes(R.string.s1_s2_in_brackets, name, code))
                        } else {
                            this@setState.tag = null
                            this@setState.setText(null)
                        }
                    } else {
                        this@setState.tag = null
                        this@setState.setText(null)
                    }

                    // Re-attached only after the tag and text have settled, so the next user edit
                    // is resolved again.
                    this@setState.addTextChangedListener(tw)
                }
            }

            // Each setText below runs the watcher, so the tag shows at once whether that candidate
            // matched. For UK orders that pass a city, the city is tried first and the county only
            // if the city fails. In every case, stateCode is the last attempt when the tag is
            // still null.
            if (county != null) {
                if (city != null) {
                    if (order.country == Locale.UK.country) {
                        setText(city)
                        if (tag == null)
                            setText(county)
                    } else {
                        setText(county)
                    }
                } else {
                    setText(county)
                }
                if (tag == null)
                    setText(stateCode)
            } else {
                setText(stateCode)
            }

            // A touch is turned into a click on release but not consumed, so the non-focusable
            // field still reacts to clicks.
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP)
                    v.performClick()
                false
            }
        } else {
            // With no states for the country, the field goes back to being a focusable
            // postal-address text field, and its text is left as it is.
            setCanBeFocused(true)
            isLongClickable = true
            inputType = InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        }
    }

    /**
     * Writes an address, or the prefilled defaults, into every form field. The address field shows
     * addressLine1 when one is given, and otherwise the address's display text.
     */
    fun fillAddressFields(addressLine1: String? = null, address: Address? = currentAddress) {
        // Prevents the setText on the address field from starting a suggestion lookup.
        skipNextAddressChange = true

        etAddress.setText(addressLine1 ?: address?.displayText)

        val fields = address ?: prefilledAddress()

        etCompanyName.setText(fields.company)
        etFirstName.setText(fields.firstName)
        etLastName.setText(fields.lastName)
        etEmail.setText(fields.email)
        etPhoneNumber.setText(fields.phone)
        etFederalTaxId.setText(fields.federalTaxId)
        etStateTaxId.setText(fields.stateTaxId)
        etAddressLine1.setText(fields.addressLine1)
        etAddressLine2.setText(fields.addressLine2)
        etCity.setText(fields.city)
        // The county is passed as the state code, so it is resolved against the loaded states the
        // same way typed text is.
        etState.setState(fields.county)
        etPostcode.setText(fields.postcode)

        // Only business orders take the country from the address, since only they allow a country
        // other than the order's.
        if (isBusinessOrder() && fields.country != null)
            setCountry(fields.country!!)

        // The switch stays checked if it already was, or follows the address's business flag. It
        // is always unchecked when the prefilled defaults are used.
        sBusiness.isChecked = address != null && (sBusiness.isChecked || fields.isBusiness)
    }

    /**
     * Saves the address to the server and then updates the order with it. The progress indicator
     * stays visible across both requests, because updateOrder shows it again and hides it when
     * done.
     */
    fun updateAddressAndOrder(address: Address, formattedAddress: String? = null, continueWithOrder: Boolean = false) {
        // Removing the adapter stops any dropdown from showing while the save is in progress.
        etAddress.setAdapter(null)
        setProgressVisibility(View.VISIBLE)

        if (!isBusinessOrder())
            address.country = order.country

        // Form contact values are copied over only when they differ from the saved address. Tax
        // ids are cleared to null when their fields are hidden.
        if (addressHasChanges()) {
            address.company = etCompanyName.textString
            address.firstName = etFirstName.textString
            address.lastName = etLastName.textString
            address.email = etEmail.textString
            address.phone = etPhoneNumber.textString
            address.federalTaxId = if (tilFederalTaxId.isVisible) etFederalTaxId.textString else null
            address.stateTaxId = if (tilStateTaxId.isVisible) etStateTaxId.textString else null
        }

        // An address that has an id is updated with a PUT to its own path, and one without an id
        // is created with a POST.
        FirestarterK<JSONObject>(
            this, if (address.id != null) "business/address/${address.id}" else "business/address",
            address.json.toRequestBody(),
            ApiHeaders.baseUrl,
            method = if (address.id != null) MethodType.PUT else MethodType.POST,
            handleErrors = true
        ) {
            val savedAddress = it.data?.toString()?.let { json -> deserialize(json, object : TypeToken<Address>() {}) }

            // Only a response that parses into an Address continues to the order update. Otherwise
            // the progress indicator is hidden and an error is shown, using the same rule as the
            // address fetch.
            if (savedAddress != null) {
                updateOrder(savedAddress, formattedAddress, continueWithOrder)
            } else {
                setProgressVisibility(View.GONE)

                if (it.data != null)
                    showContactErrorDialog()
                else
                    toastRequestProcessingError()
            }
        }
    }

    /** @param[continueWithOrder] True if the flow proceeds to the shipping method screen once the order is updated. */
    fun updateOrder(address: Address, formattedAddress: String?, continueWithOrder: Boolean) {
        // The address is applied to a clone of the order, so the held order changes only after the
        // server accepts the update.
        setProgressVisibility(View.VISIBLE)

        val updatedOrder = order.clone()
        applyOrderAddress(updatedOrder, address)

        // The current shipping options are captured as JSON, but only when a shipping method has
        // been chosen. They are compared with the server's options after the update.
        val oldShippingOptionsJson = if (shippingMethod != null)
            order.printOptions?.shippingMethods?.toJsonTyped(object : TypeToken<List<ShippingMethod>>() {})
        else
            null

        FirestarterK<JSONObject>(
            this, "business/print-order/" + order.orderId,
            updatedOrder.json.toRequestBody(),
            ApiHeaders.baseUrl,
            method = MethodType.PUT
        ) {
            val newOrder = deserialize(it.data.toString(), object : TypeToken<PrintOrder>() {})

            setProgressVisibility(View.GONE)

            if (newOrder != null) {
                // The server's order replaces the local one, and the address becomes the new
                // baseline for change checks before the form is refilled from it.
                order = newOrder
                currentAddress = address

                fillAddressFields(formattedAddress)
                setSavedAddress(address)

                // The flow continues only when the serialized shipping options are identical
                // before and after the update. If the new address changed the available options,
                // the user stays on this screen.
                if (continueWithOrder && oldShippingOptionsJson == newOrder.printOptions?.shippingMethods?.toJsonTyped(object : TypeToken<List<ShippingMethod>>() {}))
                    continueWithShippingMethod(address, shippingMethod!!)
            } else if (it.data != null) {
                showContactErrorDialog(null, Exception("Unable to parse print order: ${it.data}"))
            } else {
                toastRequestProcessingError()
            }
        }
    }

    /**
     * Going back from manual entry returns to the autocomplete view and consumes the back action,
     * unless preventReturnToAutocomplete is set. In that case, false is returned so the caller
     * handles the back action.
     */
    override fun tryPopCurrentScreen(): Boolean {
        if (!super.tryPopCurrentScreen()) {
            if (!preventReturnToAutocomplete) {
                enteringFullAddress = false
                hideKeyboard()
                bEnterFullAddress.visibility = View.VISIBLE
                flAddress.visibility = View.VISIBLE
                tilCompanyName.visibility = View.GONE
                tilEmail.visibility = View.GONE
                tilPhoneNumber.visibility = View.GONE
                llFullAddress.visibility = View.GONE
                setFullAddressMode(false)

                Analytics.sendEvent("Print back to address autocomplete")
            } else {
                return false
            }
        }

        return true
    }

    /**
     * Subclasses override this to enable business behaviour: the country picker, the form's
     * country being saved, no country filter on saved addresses, and the business-specific tax id
     * settings.
     */
    open fun isBusinessOrder() = false

    /**
     * Applies the restored view mode first, so a recreated screen in manual mode shows the full
     * form again.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        bEnterFullAddress.visibility = if (enteringFullAddress) View.GONE else View.VISIBLE
        flAddress.visibility = if (enteringFullAddress) View.GONE else View.VISIBLE
        tilCompanyName.visibility = if (enteringFullAddress) View.VISIBLE else View.GONE
        tilEmail.visibility = if (enteringFullAddress) View.VISIBLE else View.GONE
        tilPhoneNumber.visibility = if (enteringFullAddress) View.VISIBLE else View.GONE
        llFullAddress.visibility = if (enteringFullAddress) View.VISIBLE else View.GONE
        if (enteringFullAddress) setFullAddressMode(true)

        // These limits become counter maximums. The validation here compares lengths against those
        // counters rather than against fixed numbers.
        etCompanyName.applyCharacterLimit(60)
        etFirstName.applyCharacterLimit(25)
        etLastName.applyCharacterLimit(25)
        etPhoneNumber.applyCharacterLimit(25)

        etAddressLine1.applyCharacterLimit(35)
        etAddressLine2.applyCharacterLimit(35)
        etCity.applyCharacterLimit(30)
        etState.applyCharacterLimit(35)
        etPostcode.applyCharacterLimit(15)

        // The phone field keeps only digits and spaces and collapses runs of spaces. For example,
        // "+1 (555)  123" becomes "1 555 123".
        val nonDigits = Regex("[^0-9 ]")
        val multipleSpaces = Regex("  +")
        etPhoneNumber.addTextReplacer { it.replace(nonDigits, "").replace(multipleSpaces, " ") }

        // Assumes the order has a country. This call loads the tax id configuration and the states
        // that the form needs.
        setCountry(order.country!!)

        if (isBusinessOrder()) {
            etCountry.isEnabled = true
            // Only a release event opens the country picker, and only that event is consumed. The
            // chosen country comes back through the cmdCountrySelected event.
            etCountry.setOnTouchListener { view, event ->
                (event.action == MotionEvent.ACTION_UP).also {
                    if (it) {
                        val fragment = DialogScreen.COUNTRY_PICKER.create()
                        fragment.withArguments("argRemoveOtherCountryOption" to true)
                        showDialog(fragment)
                        view.performClick()
                    }
                }
            }
        }

        // Looks up address suggestions as the user types, using the trimmed text as the query.
        etAddress.addTextChangeListener { s, _, _, _ ->
            val query = s.toString().trim().toString()
            if (skipNextAddressChange) {
                skipNextAddressChange = false
            } else {
                // Queries shorter than 3 characters drop the adapter. Text equal to an existing
                // suggestion is skipped, because that is the field showing a chosen item.
                if (query.length < 3) {
                    etAddress.setAdapter(null)
                } else if (suggestions?.any { it.toString() == query } != true) {
                    // The non-business key is tried first, then the key for this order type. For
                    // example, query "Main St" with language "en" first reads "false-en_Main St".
                    val cached = Cache.colorsByKey["false-${getUserLocale().language}_$query"]
                        ?: Cache.colorsByKey["${isBusinessOrder()}-${getUserLocale().language}_$query"]

                    when {
                        cached != null -> {
                            try {
                                suggestions = cached

                                etAddress.setAdapter(SuggestionAdapter(this@OrderPrintAddressActivity, query, cached, false))

                                etAddress.showDropDown()
                            } catch (t: Throwable) {
                                log(Log.ERROR, t)
                            }
                        }
                        else -> runDelayed(1000L) {
                            val delayedCached = Cache.colorsByKey["${isBusinessOrder()}-${getUserLocale().language}_$query"]
                            if (delayedCached != null && etAddress.text.toString().trim() == query) {
                                suggestions = delayedCached
                                etAddress.setAdapter(SuggestionAdapter(this@OrderPrintAddressActivity, query, delayedCached, false))
                                etAddress.showDropDown()
                            }
                        }
                    }
                }
            }
        }

        // Turns the clicked suggestion into an address, then either saves it or opens manual entry
        // with the problems marked.
        etAddress.setOnItemClickListener { _, _, position, _ ->
            suggestions?.getOrNull(position)?.let { addressSuggestion ->
                val address = currentAddress?.clone() ?: Address()

                address.addressLine1 = addressSuggestion.addressLine1
                address.addressLine2 = null
                val cityOverride = addressSuggestion.cityOverride
                // The override city is used only when cityMatch contains it. Otherwise the
                // suggestion's own city is used.
                address.city = if (cityOverride != null && addressSuggestion.cityMatch.contains(cityOverride))
                    cityOverride else addressSuggestion.city
                address.county = addressSuggestion.state ?: addressSuggestion.stateFallback
                if (tilStateTaxId.isVisible)
                    address.registrationState = addressSuggestion.state ?: addressSuggestion.stateFallback
                address.postcode = addressSuggestion.postcode

                if (address.country == null)
                    address.country = order.country

                // Contact defaults are filled only for a first address. An existing address keeps
                // its own email and phone.
                if (currentAddress == null) {
                    address.email = Cache.userDetails?.get("company_email")?.firstOrNull()
                            ?: Cache.userDetails?.get(BrandKitField.EMAIL.jsonName)?.firstOrNull()
                            ?: sharedPrefs().readString("user_email")
                    address.phone = Cache.userDetails?.get("company_phone_number")?.firstOrNull()
                            ?: Cache.userDetails?.get(BrandKitField.PHONE.jsonName)?.firstOrNull()
                }

                listOf<TextView>(
                    etFirstName,
                    etLastName,
                    etAddressLine1,
                    etCity,
                    etState,
                    etPostcode
                ).forEach { clearError(it) }

                // Only the first failing check passes its reason to enterManualAddress. Later
                // checks still mark their fields, and every check sets invalid.
                var invalid = false

                if (!address.addressLine1.isNullOrEmpty()) {
                    // Compares against the counter maximum set by applyCharacterLimit. For
                    // example, a 40-character line exceeds the 35 limit and opens manual entry.
                    if (address.addressLine1!!.length > tilAddressLine1.counterMaxLength) {
                        enterManualAddress("autocomplete_line1_too_long")
                        invalid = true
                    }
                } else {
                    enterManualAddress("autocomplete_line1_empty")
                    setErrorRes(etAddressLine1, R.string.must_not_be_empty)
                    invalid = true
                }

                if (!address.city.isNullOrEmpty()) {
                    if (address.city!!.length > tilCity.counterMaxLength) {
                        if (!invalid)
                            enterManualAddress("autocomplete_city_too_long")
                        invalid = true
                    }
                } else {
                    if (!invalid)
                        enterManualAddress("autocomplete_city_empty")
                    setErrorRes(etCity, R.string.must_not_be_empty)
                    invalid = true
                }

                // Resolves the suggested state against the loaded states, trying the city and the
                // fallback region as well. A resolved code then replaces the county.
                etState.setState(address.county, addressSuggestion.stateFallback, addressSuggestion.city)

                if (etState.tag != null) {
                    address.county = etState.tag.toString()
                    if (tilStateTaxId.isVisible)
                        address.registrationState = address.county
                } else if (address.country!! in AddressRules.countriesWithRegions && etState.textString.isEmpty()) {
                    if (!invalid)
                        enterManualAddress("autocomplete_state_" + if (!address.county.isNullOrEmpty()) "invalid" else "empty")
                    setErrorRes(etState, R.string.address_region_generic_required)
                    invalid = true
                } else if (etState.textString.length > tilState.counterMaxLength) {
                    if (!invalid)
                        enterManualAddress("autocomplete_state_too_long")
                    invalid = true
                }

                if (address.postcode.isNullOrEmpty()) {
                    if (!invalid)
                        enterManualAddress("autocomplete_postcode_empty")
                    setErrorRes(etPostcode, R.string.must_not_be_empty)
                    invalid = true
                } else if (AddressRules.countryPostalCodePatterns[address.country!!]?.matches(address.postcode!!) == false) {
                    if (!invalid)
                        enterManualAddress("autocomplete_postcode_invalid")
                    setErrorRes(etPostcode, R.string.address_postal_code_invalid)
                    invalid = true
                } else if (address.postcode!!.length > tilPostcode.counterMaxLength) {
                    if (!invalid)
                        enterManualAddress("autocomplete_postcode_too_long")
                    invalid = true
                }

                // An invalid suggestion is written into the form so it can be corrected manually.
                // A valid one is saved directly without continuing to shipping.
                if (invalid) {
                    fillAddressFields(addressSuggestion.toString(), address)
                } else {
                    updateAddressAndOrder(address, addressSuggestion.toString())
                }
            }
        }

        // Pressing the keyboard action on either field runs the full form validation.
        etAddress.onImeAction { validateForm() }
        etPostcode.onImeAction { validateForm() }

        bEnterFullAddress.setOnClickListener {
            enterManualAddress("user_action")
        }
    }

    /**
     * The toolbar counts as disabled while the progress indicator is visible. validateForm uses
     * this to skip its checks during a request.
     */
    override fun isToolbarEnabled() = progressVisibility != View.VISIBLE

    override fun setProgressVisibility(visibility: Int) {
        // Showing is always passed through, but hiding is dropped while addresses are being
        // fetched.
        if (visibility != View.GONE || !fetchingAddresses)
            super.setProgressVisibility(visibility)
    }

    /**
     * Called with null to clear the selection, or with an address chosen in the picker before the
     * order is updated.
     */
    abstract fun setSelectedAddress(address: Address?)

    /**
     * Called after the order update succeeds, with the address that was just applied.
     */
    abstract fun setSavedAddress(address: Address)

    /**
     * Writes the address into the cloned order that updateOrder sends to the server.
     */
    abstract fun applyOrderAddress(printOrder: PrintOrder, address: Address)

    /**
     * Called with true when the full form is shown and with false when going back to autocomplete.
     * It does nothing by default.
     */
    open fun setFullAddressMode(entering: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When request code 9002 returns RESULT_OK, this screen also reports OK and closes.
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Restores state before calling super.onCreate. Each value comes from the saved state first
     * and from the intent extras second.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        order = savedInstanceState?.getDeserialized("argPrintOrder", object : TypeToken<PrintOrder>() {})
            ?: intent.extras?.getDeserialized("argPrintOrder", object : TypeToken<PrintOrder>() {})
            ?: PrintOrder()
        currentAddress = savedInstanceState?.getDeserialized("argPrintAddress", object : TypeToken<Address>() {})
            ?: intent.extras?.getDeserialized("argPrintAddress", object : TypeToken<Address>() {})
        shippingMethod = savedInstanceState?.getDeserialized("argPrintShippingMethod", object : TypeToken<ShippingMethod>() {})
            ?: intent.extras?.getDeserialized("argPrintShippingMethod", object : TypeToken<ShippingMethod>() {})

        enteringFullAddress = savedInstanceState?.getBoolean("ENTERING_FULL_ADDRESS") ?: false
        preventReturnToAutocomplete = savedInstanceState?.getBoolean("PREVENT_RETURN_TO_AUTOCOMPLETE") ?: false
        restoredStateCode = savedInstanceState?.getString("STATE_CODE")

        super.onCreate(savedInstanceState)

        setTitle("")
    }

    /**
     * Address and country events are ignored unless the activity is resumed. The cancel event
     * always closes the screen with RESULT_OK.
     */
    open fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdCancelPrintFlow" -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            "cmdAddressSelected" -> {
                val address = event.data

                // A null address from the picker clears the selection and refills the form with
                // defaults. A chosen address updates the order without continuing to shipping.
                if (address == null && resumed) {
                    setSelectedAddress(null)
                    fillAddressFields()
                } else if (resumed) {
                    address as Address

                    setSelectedAddress(address)
                    updateOrder(address, null, false)
                }
            }
            "cmdCountrySelected" -> {
                // Only business orders accept a country change. The new code reloads the tax id
                // configuration and the states.
                if (resumed && isBusinessOrder()) {
                    val country = event.data as Country

                    setCountry(country.code)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerialized("argPrintOrder", order)

        // Optional values are removed from the bundle when null, so a missing key reads back as
        // null in onCreate.
        shippingMethod?.let { outState.putSerialized("argPrintShippingMethod", it) } ?: outState.remove("argPrintShippingMethod")
        currentAddress?.let { outState.putSerialized("argPrintAddress", it) } ?: outState.remove("argPrintAddress")

        // Saves the resolved state code. After recreation it becomes restoredStateCode and is
        // applied once the states have loaded.
        etState.tag?.toString()?.let { outState.putString("STATE_CODE", it) } ?: outState.remove("STATE_CODE")

        outState.putBoolean("ENTERING_FULL_ADDRESS", enteringFullAddress)
        outState.putBoolean("PREVENT_RETURN_TO_AUTOCOMPLETE", preventReturnToAutocomplete)
    }

    /**
     * Sets the counter maximum on the enclosing TextInputLayout, which is the parent or, inside
     * its inner frame, the grandparent. The maximum is recomputed on each text change, and it
     * becomes 0 while the field has a tag, as the state field does once a state is resolved.
     */
    fun EditText.applyCharacterLimit(limit: Int) {
        val til = (parent as? TextInputLayout) ?: (parent?.parent as? TextInputLayout)
        til?.counterMaxLength = if (tag == null) limit else 0
        addTextChangeListener { _, _, _, _ ->
            til?.counterMaxLength = if (tag == null) limit else 0
        }
    }

    /**
     * While a request is running, validation is skipped and the flow only tries to continue with
     * the current address.
     */
    open fun validateForm() {
        if (isToolbarEnabled()) {
            listOf<TextView>(
                etFirstName,
                etLastName,
                etEmail,
                etPhoneNumber,
                etFederalTaxId,
                etStateTaxId,
                etAddressLine1,
                etAddressLine2,
                etCity,
                etState,
                etPostcode
            ).forEach { clearError(it) }

            val firstName = etFirstName.textString
            val lastName = etLastName.textString
            val email = etEmail.textString
            val phone = etPhoneNumber.textString
            val addressLine1 = etAddressLine1.textString
            val addressLine2 = etAddressLine2.textString
            val city = etCity.textString
            // The resolved state code is used when there is one, and otherwise the raw text. The
            // country is read from the country field's tag, which setCountry keeps as a code.
            val state = etState.tag?.toString() ?: etState.textString
            val postcode = etPostcode.textString
            val country = etCountry.tag.toString()

            // Only the first problem found switches to manual entry with its reason
            var reported = false
            var invalid = false

            // An over-long company name is always the first reported reason, because it is the
            // first check.
            if (etCompanyName.textString.length > tilCompanyName.counterMaxLength) {
                enterManualAddress("company_name_too_long")
                reported = true
                invalid = true
            }

            // Name errors mark the form invalid without calling enterManualAddress or setting
            // reported.
            if (firstName.isEmpty()) {
                setErrorRes(etFirstName, R.string.must_not_be_empty)
                invalid = true
            } else {
                if (firstName.length > tilFirstName.counterMaxLength)
                    invalid = true
            }
            if (lastName.isEmpty()) {
                setErrorRes(etLastName, R.string.must_not_be_empty)
                invalid = true
            } else {
                if (lastName.length > tilLastName.counterMaxLength)
                    invalid = true
            }
            if (email.isEmpty()) {
                if (!reported)
                    enterManualAddress("selection_email_empty")
                setErrorRes(etEmail, R.string.must_not_be_empty)
                reported = true
                invalid = true
            } else if (!email.isValidEmail()) {
                if (!reported)
                    enterManualAddress("selection_email_invalid")
                setErrorRes(etEmail, R.string.please_enter_a_valid_email_address)
                reported = true
                invalid = true
            }
            // An empty phone number is allowed. One to three characters is too short, so "12"
            // fails and "1234" passes.
            if (phone.isNotEmpty() && phone.length < 4) {
                if (!reported)
                    enterManualAddress("selection_phone_too_short")
                setErrorText(etPhoneNumber, formatRes(R.string.at_least_d_characters, 4))
                reported = true
                invalid = true
            } else if (phone.length > tilPhoneNumber.counterMaxLength) {
                if (!reported)
                    enterManualAddress("selection_phone_too_long")
                reported = true
                invalid = true
            }

            // A tax id field that is shown must not be empty. A hidden one is ignored.
            if (tilFederalTaxId.isVisible) {
                if (etFederalTaxId.textString.isEmpty()) {
                    setErrorRes(etFederalTaxId, R.string.must_not_be_empty)
                    invalid = true
                }
            }

            if (tilStateTaxId.isVisible) {
                if (etStateTaxId.textString.isEmpty()) {
                    setErrorRes(etStateTaxId, R.string.must_not_be_empty)
                    invalid = true
                }
            }

            if (addressLine1.isEmpty()) {
                if (!reported)
                    enterManualAddress("selection_line1_empty")
                setErrorRes(etAddressLine1, R.string.must_not_be_empty)
                reported = true
                invalid = true
            } else if (addressLine1.length > tilAddressLine1.counterMaxLength) {
                if (!reported)
                    enterManualAddress("selection_line1_too_long")
                reported = true
                invalid = true
            }
            if (addressLine2.length > tilAddressLine2.counterMaxLength) {
                if (!reported)
                    enterManualAddress("selection_line2_too_long")
                reported = true
                invalid = true
            }
            if (city.isEmpty()) {
                if (!reported)
                    enterManualAddress("selection_city_empty")
                setErrorRes(etCity, R.string.must_not_be_empty)
                reported = true
                invalid = true
            } else if (city.length > tilCity.counterMaxLength) {
                if (!reported)
                    enterManualAddress("selection_city_too_long")
                reported = true
                invalid = true
            }
            // A missing state is required only for countries in countriesWithRegions. With a
            // resolved tag, the counter maximum is 0, so the length check below would always fail;
            // the middle branch skips it for that reason.
            if (state.isEmpty() && country in AddressRules.countriesWithRegions) {
                if (!reported)
                    enterManualAddress("selection_state_empty")
                setErrorRes(etState, R.string.address_region_generic_required)
                reported = true
                invalid = true
            } else if (etState.tag != null) {
                // A state picked from the known states needs no length check
            } else if (state.length > tilState.counterMaxLength) {
                if (!reported)
                    enterManualAddress("selection_state_too_long")
                reported = true
                invalid = true
            }
            if (postcode.isEmpty()) {
                if (!reported)
                    enterManualAddress("selection_postcode_empty")
                setErrorRes(etPostcode, R.string.must_not_be_empty)
                reported = true
                invalid = true
            } else if (AddressRules.countryPostalCodePatterns[country]?.matches(postcode) == false) {
                if (!reported)
                    enterManualAddress("selection_postcode_invalid")
                setErrorRes(etPostcode, R.string.address_postal_code_invalid)
                reported = true
                invalid = true
            } else if (postcode.length > tilPostcode.counterMaxLength) {
                if (!reported)
                    enterManualAddress("selection_postcode_too_long")
                reported = true
                invalid = true
            }

            // A valid form that differs from the saved address in any field is saved and continues
            // to shipping afterwards. The return stops the direct continue below from also
            // running.
            if (!invalid && !reported) {
                // The state is compared against the county, and against the registration state
                // when that field is shown, so a mismatch in either counts as a change.
                val addressChanged = addressHasChanges()
                        || addressLine1 != currentAddress?.addressLine1.orEmpty()
                        || addressLine2 != currentAddress?.addressLine2.orEmpty()
                        || city != currentAddress?.city.orEmpty()
                        || state != currentAddress?.county.orEmpty()
                        || (tilStateTaxId.isVisible && state != currentAddress?.registrationState.orEmpty())
                        || postcode != currentAddress?.postcode.orEmpty()
                        || (isBusinessOrder() && country != currentAddress?.country.orEmpty())

                if (addressChanged) {
                    // The changed address is built on a copy of the saved one, so its id and
                    // contact fields are kept. The contact fields are then overwritten in
                    // updateAddressAndOrder whenever they differ.
                    val address = (currentAddress?.clone() ?: Address()).apply {
                        this.addressLine1 = addressLine1
                        this.addressLine2 = addressLine2
                        this.city = city
                        this.county = state
                        if (tilStateTaxId.isVisible)
                            this.registrationState = state
                        this.postcode = postcode
                        if (isBusinessOrder())
                            this.country = country
                    }

                    updateAddressAndOrder(address, continueWithOrder = true)
                    return
                }
            }

            // A valid, unchanged form continues straight away with the saved address, if there is
            // one and a shipping method exists.
            if (!invalid) {
                currentAddress
                    ?.let { shippingMethod?.let { shippingMethod -> continueWithShippingMethod(it, shippingMethod) } }
            }
        } else {
            currentAddress
                ?.let { shippingMethod?.let { shippingMethod -> continueWithShippingMethod(it, shippingMethod) } }
        }
    }

    abstract fun continueWithShippingMethod(address: Address, shippingMethod: ShippingMethod)

    /**
     * The prevent flag is updated on every call. Switching views and sending the analytics event
     * with the reason happen only on the first switch into manual mode.
     */
    fun enterManualAddress(reason: String, preventReturnToAutocomplete: Boolean = false) {
        this.preventReturnToAutocomplete = preventReturnToAutocomplete

        if (!enteringFullAddress) {
            enteringFullAddress = true
            showKeyboard(etAddress)
            bEnterFullAddress.visibility = View.GONE
            flAddress.visibility = View.GONE
            tilCompanyName.visibility = View.VISIBLE
            tilEmail.visibility = View.VISIBLE
            tilPhoneNumber.visibility = View.VISIBLE
            llFullAddress.visibility = View.VISIBLE
            setFullAddressMode(true)
            Analytics.sendEvent("Print manual address input", mapOf("reason" to reason))
        }
    }

    /**
     * Keeps the federal tax id hint and the state tax id visibility in line with the business
     * switch, using the config of the country that was current when it was attached.
     */
    private inner class TaxIdCheckedChangeListener(
        private val taxIdConfig: Address.TaxIdConfig
    ) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val federalTaxIdHint = if (isChecked) taxIdConfig.federalTaxIdHintForBusiness else taxIdConfig.federalTaxIdHint
            tilFederalTaxId.hint = if (federalTaxIdHint != null)
                formatRes(R.string.s1_s2_in_brackets, stringRes(R.string.federal_tax_id), federalTaxIdHint) else
                stringRes(R.string.federal_tax_id)

            // The state tax id field can only be shown while the federal tax id field is shown,
            // which is the same rule setCountry applies.
            tilStateTaxId.isVisible = tilFederalTaxId.isVisible && if (isChecked)
                taxIdConfig.stateTaxIdVisibleForBusiness
            else
                taxIdConfig.stateTaxIdVisible
        }
    }
}
