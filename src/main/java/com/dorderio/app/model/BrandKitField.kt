/*
 * Describes each editable brand kit field: its storage key, keyboard flags, autofill hint, title,
 * and where it sits under the NAME or ADDRESS grouping entries. getValue reads a field's value
 * from a user-details map or brand kit assets, and builds the grouping entries from their
 * children. edit opens a dialog with one input per field, keeps composite inputs such as full name
 * filled from their segment inputs as the user types, and sends only the changed values through
 * updateUserDetails before running the caller's callback. Dialog inputs share state through each
 * EditText's tag and through the editTexts list, which is read by index.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.view.get
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.containsSupportedLogograms
import com.dorderio.app.utilities.getPreSignInCountryCode
import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.createAlertBuilder
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateView as inflateActivityView
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import analytics.Analytics
import common.getStringOrNull
import resources.getString as resourceString
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.model.BrandKitText
import ui.clearError
import ui.showError
import java.util.Locale

/**
 * Entries with an empty key (NAME, ADDRESS) only group others: children name them as parent.
 * autoFilledBy lists the segment entries whose texts are joined to fill a composite entry. Entries
 * with canBeEmpty false are rejected on submit when blank.
 */
enum class BrandKitField(
    val key: String = "",
    private val inputFlags: Int = 0,
    private val titleId: Int? = null,
    private val autoFillHint: String? = null,
    val parent: BrandKitField? = null,
    private val autoFilledBy: List<BrandKitField>? = null,
    private val canBeEmpty: Boolean = true,
    private val staticTitle: String? = null
) {

    /**
     * Grouping entry with no key, so getValue builds its value from the children and edit shows
     * one input per child.
     */
    NAME(titleId = R.string.name),

    FIRST_NAME(
        key            = "first_name",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
        titleId        = R.string.first_name,
        autoFillHint   = "personGivenName",
        parent         = NAME
    ),
    MIDDLE_NAME(
        key            = "middle_name",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
        titleId        = R.string.middle_name,
        autoFillHint   = "personMiddleName",
        parent         = NAME
    ),
    LAST_NAME(
        key            = "last_name",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
        titleId        = R.string.last_name,
        autoFillHint   = "personFamilyName",
        parent         = NAME
    ),
    /**
     * Filled from first, middle and last name while its own input stays untouched, and must not be
     * submitted blank.
     */
    FULL_NAME(
        key            = "full_name",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
        titleId        = R.string.full_name,
        autoFillHint   = "personName",
        parent         = NAME,
        autoFilledBy   = listOf(FIRST_NAME, MIDDLE_NAME, LAST_NAME),
        canBeEmpty     = false
    ),

    ADDRESS(titleId = R.string.address),

    STREET(
        key            = "street",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = R.string.street_address,
        autoFillHint   = "streetAddress",
        parent         = ADDRESS
    ),
    CITY(
        key            = "city",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = R.string.city,
        autoFillHint   = "addressLocality",
        parent         = ADDRESS
    ),
    STATE(
        key            = "state",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = R.string.state,
        autoFillHint   = "addressRegion",
        parent         = ADDRESS
    ),
    POSTCODE(
        key            = "postcode",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = com.stripe.android.R.string.acc_label_zip,
        autoFillHint   = View.AUTOFILL_HINT_POSTAL_CODE,
        parent         = ADDRESS
    ),
    COUNTRY(
        key            = "country",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = R.string.country,
        autoFillHint   = "addressCountry",
        parent         = ADDRESS
    ) {
        // Uses the pre-sign-in country code and special-cases "AP". Otherwise it uses the display
        // name of a locale built from the upper-cased code, and falls back to the system locale's
        // country when no code exists.
        override val defaultValue: String?
            get() = getPreSignInCountryCode()?.let { cc -> if (cc == "AP") "Asia/Pacific Region" else Locale("", cc.upperCaseLocaleIndependent()).displayCountry } ?: getSystemLocale().displayCountry
    },
    /**
     * A composite line filled from STREET and required on submit.
     */
    ADDRESS_LINE_1(
        key            = "address_line_1",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = R.string.address_line_1,
        autoFillHint   = "streetAddress",
        parent         = ADDRESS,
        autoFilledBy   = listOf(STREET),
        canBeEmpty     = false
    ),
    /**
     * A composite line filled from city, state and postcode, joined with single spaces.
     */
    ADDRESS_LINE_2(
        key            = "address_line_2",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        titleId        = R.string.address_line_2,
        autoFillHint   = "extendedAddress",
        parent         = ADDRESS,
        autoFilledBy   = listOf(CITY, STATE, POSTCODE),
        canBeEmpty     = false
    ),

    EMAIL(
        key            = "email",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        titleId        = R.string.e_mail,
        autoFillHint   = View.AUTOFILL_HINT_EMAIL_ADDRESS
    ) {
        // Prefilled from the e-mail stored in user preferences under "user_email".
        override val defaultValue: String?
            get() = userPrefs().getStringOrNull("user_email")
    },

    PHONE(
        key            = "phone",
        inputFlags     = InputType.TYPE_CLASS_PHONE,
        titleId        = R.string.phone_number,
        autoFillHint   = "phoneNumber"
    ),
    MOBILE(
        key            = "mobile",
        inputFlags     = InputType.TYPE_CLASS_PHONE,
        titleId        = R.string.mobile_number,
        autoFillHint   = "phoneNumberDevice"
    ),

    WEBSITE(
        key            = "website",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_URI,
        titleId        = R.string.website_url
    ),
    INSTAGRAM(
        key            = "instagram",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_URI,
        titleId        = R.string.instagram
    ),
    FACEBOOK(
        key            = "facebook",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_URI,
        titleId        = R.string.facebook
    ),
    TWITTER(
        key            = "twitter",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_URI,
        titleId        = R.string.twitter
    ),
    /**
     * No string resource here, so the title comes from staticTitle.
     */
    LINKEDIN(
        key            = "linkedin",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_URI,
        staticTitle    = App.LINKEDIN.displayName()
    ),
    YOUTUBE(
        key            = "company_youtube",
        inputFlags     = InputType.TYPE_TEXT_VARIATION_URI,
        staticTitle    = App.YOUTUBE.displayName()
    ),

    JOB_TITLE(
        key            = "occupation",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        titleId        = R.string.job_title
    ),
    ABOUT_ME(
        key            = "bio",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        titleId        = R.string.about_me
    ),
    SLOGAN_SHORT(
        key            = "slogan_short",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        titleId        = R.string.tagline
    ),
    SLOGAN_MEDIUM(
        key            = "slogan_medium",
        inputFlags     = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        titleId        = R.string.slogan
    ),
    SLOGAN_LONG(
        key = "slogan_long",
        inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        titleId = R.string.vision
    );

    /**
     * Shown in the dialog only when no initial value and no override exist; COUNTRY and EMAIL
     * override it.
     */
    open val defaultValue: String? = null

    val isKeyEmpty get() = key.isEmpty()

    /** The name the field's value goes under in the user details (its [key]). */
    val jsonName: String get() = key

    /**
     * Recomputed on every call, in enum declaration order, so NAME yields FIRST, MIDDLE, LAST,
     * FULL_NAME.
     */
    val children get() = values().filter { it.parent == this }

    /**
     * The resource title wins over staticTitle; with neither set, the title is an empty string.
     */
    val title: String
        get() = titleId?.let { resourceString(it) } ?: staticTitle ?: ""

    /**
     * Null when Cache.userDetails() returns null; otherwise resolved through getValue.
     */
    val cachedValue: String?
        get() = Cache.userDetails()?.let { getValue(it) }

    /** For fields with a key, returns the first value stored for it in [map], falling back to the user's brand kit
     * assets; for grouping fields, combines the values of their children. Returns null to indicate none is set */
    fun getValue(map: Map<String, Collection<String>>): String? {
        // Keyed fields take the first stored entry. If there is none, they take the name of the
        // brand kit text stored under the same key, with an empty name treated as missing.
        if (!isKeyEmpty)
            return map[key]?.firstOrNull() ?: BrandKitContext.USER_ASSETS.findContent(key)?.getItem<BrandKitText>(BrandKitContext.USER_ASSETS)?.name?.nullIfEmpty()

        val sb = StringBuilder()

        if (this == NAME) {
            sb.append(FULL_NAME.getValue(map) ?: "")

            // Tokens whose last name contains supported logograms are ordered last name first. For
            // example, FIRST "John" and LAST "Smith" give "John Smith ", and the trailing space is
            // removed at the end.
            if (sb.isEmpty()) { // When no full name is provided, build one from structured name parts
                val lastName = LAST_NAME.getValue(map)

                val orderedChildren = if (lastName?.containsSupportedLogograms() == true) children.reversed() else children

                for (field in orderedChildren.asSequence().filter { it != FULL_NAME }) {
                    val value = field.getValue(map)

                    if (!value.isNullOrEmpty()) {
                        sb.append(field.getValue(map))

                        if (sb.isNotEmpty())
                            sb.append(' ')
                    }
                }
            }
        } else if (this == ADDRESS) {
            sb.append(ADDRESS_LINE_1.getValue(map) ?: "").run { if (isNotEmpty()) append('\n') }
            sb.append(ADDRESS_LINE_2.getValue(map) ?: "")
        }

        // Removes one trailing space, so an all-empty result becomes null rather than "".
        return sb.toString().removeSuffix(" ").takeIf { it.isNotEmpty() }
    }

    fun edit(activity: Activity, valueOverride: String?, andDo: () -> Unit) {
        // A grouping entry edits all its children at once; a keyed entry edits only itself.
        val fields = if (isKeyEmpty) children else listOf(this)

        // Grouped edits start from cached values. A single edit starts from valueOverride alone,
        // so a shown default with a null override differs from its initial value and is saved on
        // OK.
        val initialValues = if (isKeyEmpty) fields.map { it.cachedValue } else listOf(valueOverride)

        inflateActivityView(activity, R.layout.dialog_edit_field).apply {
            val llContent = findViewById<ViewGroup>(R.id.llContent)
            val progress = findViewById<View>(R.id.progressMain)
            val editTexts = ArrayList<EditText>()

            for (field in fields)
                // Each inflated item is appended in order, so the y-th child of llContent is the
                // y-th field's layout that the cast below expects.
                inflateView(llContent, R.layout.item_field, add = true)

            // editTexts fills as this lambda runs. The listeners below index into it only on later
            // typing, when every input exists.
            fields.mapIndexedTo(editTexts) { y, field ->
                val ancestor = if (field.parent != null) values().find { field in (it.autoFilledBy ?: emptyList()) } else null

                val layout = llContent[y] as TextInputLayout

                layout.editText!!.apply editText@ {
                    brandKit.fieldList.button.set(this, field.key)
                    // Fall back to plain text when no input class is set
                    setInputType(field.inputFlags.run { takeIf { it and 7 > 0 } ?: (this or InputType.TYPE_CLASS_TEXT) })

                    // setAutofillHints exists only from API 26, so older devices skip it.
                    if (field.autoFillHint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        setAutofillHints(field.autoFillHint)

                    if (y == fields.lastIndex)
                        setImeOptions(EditorInfo.IME_ACTION_DONE)

                    layout.setHint(field.title)
                    // valueOverride suppresses the default. For grouped edits it is normally null,
                    // so empty cached fields show their defaults.
                    setText(initialValues[y] ?: if (valueOverride == null) field.defaultValue else null)

                    // Tag states: true means auto-fill is allowed, null means the user typed here,
                    // and false marks a programmatic setText in progress. Typing disables
                    // auto-fill and clearing the input re-enables it, but the false guard stops
                    // the fill itself from doing either.
                    if (field.autoFilledBy != null) {
                        if (textString().isEmpty())
                            tag = true

                        addTextChangeListener { s, _, _, _ ->
                            if (tag != false)
                                tag = if (s.isNotEmpty()) null else true
                        }
                    }

                    // ancestor is the composite whose autoFilledBy contains this field, e.g. CITY
                    // gives ADDRESS_LINE_2. It matters only in grouped dialogs, where both inputs
                    // are shown.
                    if (ancestor != null && ancestor in fields) {
                        addTextChangeListener { s, _, _, _ ->
                            editTexts[fields.indexOf(ancestor)].run {
                                if (tag == true) {
                                    tag = false

                                    // The changed input contributes the new text s, and the others
                                    // contribute their current text. For example, city "Austin",
                                    // empty state and postcode "78701" join to "Austin  78701",
                                    // then collapse to "Austin 78701".
                                    val autoFillSegments = ancestor.autoFilledBy!!
                                        .let { if (ancestor == FULL_NAME && s.toString().containsSupportedLogograms()) it.reversed() else it }
                                        .joinToString(" ") { segmentField -> editTexts[fields.indexOf(segmentField)].let { if (it == this@editText) s else it.textString() } }
                                        .replace("  +".toRegex(), " ").trim()

                                    setText(autoFillSegments)

                                    tag = true
                                }
                            }
                        }
                    }
                }
            }

            // OK gets an empty listener here and is rewired after show, so a validation error
            // keeps the dialog open.
            val dialog = activity.createAlertBuilder {
                customView = this@apply
                positiveButton(android.R.string.ok) { }
                negativeButton(android.R.string.cancel) { }
            }.showDialogWithContentDescriptions()

            val submit = {
                var errorFound = false

                val changedValues = editTexts.mapIndexed { i, editText ->
                    editText.clearError()
                    // null means a field is not sent. A cleared field whose initial value was
                    // non-empty sends "" so the stored value is erased. A field that was blank and
                    // stays blank sends nothing.
                    val initialValue = initialValues[i]
                    val value = editText.textString()

                    // Only FULL_NAME, ADDRESS_LINE_1 and ADDRESS_LINE_2 reach this error, and any
                    // error blocks the whole submit.
                    if (value.isEmpty() && !fields[i].canBeEmpty) {
                        editText.showError(R.string.must_not_be_empty)
                        errorFound = true
                        null
                    } else if (value != initialValue) {
                        if (value.isEmpty()) value.takeIf { initialValue?.isNotEmpty() == true } else value
                    } else
                        null
                }

                if (!errorFound) {
                    // The progress shows before the request. The onResponse callback hides it
                    // again and returns true.
                    progress.setProgressVisibility(View.VISIBLE)

                    // Pairs each changed value with its field's key, keeping field order.
                    val details = changedValues.mapIndexedNotNull { i, value -> value?.let { fields[i].key to it } }

                    if (details.isNotEmpty()) {
                        updateUserDetails(activity, *details.toTypedArray(), onResponse = { _ ->
                            progress.setProgressVisibility(View.GONE)
                            true
                        }) {
                            // After the update, the trailing block logs one event per sent key,
                            // closes the dialog and runs the caller's andDo.
                            for ((key) in details)
                                Analytics.logEvent(key)
                            dialog?.dismissSafely()
                            andDo()
                        }
                    } else {
                        // With nothing changed, the dialog just closes and andDo is not run.
                        progress.setProgressVisibility(View.GONE)
                        dialog?.dismissSafely()
                    }
                }
            }

            // The IME action on the last input submits too.
            editTexts.last().onImeAction { submit() }

            // Replacing the listener after show bypasses the dialog's automatic dismiss, so submit
            // alone decides when to close.
            dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { submit() }
        }
    }

    companion object
}
