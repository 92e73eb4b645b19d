/*
 * Builds and shows AppCompat alert dialogs through Anko builders: a text-input dialog, a checkbox
 * dialog and a progress dialog with setters that update it after it is shown. Every builder
 * factory except the Context selector first resolves the hosting activity, and each Fragment
 * overload delegates through lifecycleActivity, so with no activity they return null. The show
 * paths go through showDialogWithContentDescriptions, which shows the dialog, applies the
 * whitelabel styling, tags the buttons with content descriptions, and turns any exception into a
 * null result. Dialogs built from custom layouts inflate them with a ContextThemeWrapper whose
 * style depends on night mode and device size.
 */
package com.dorderio.core.util

import org.jetbrains.anko.AlertBuilder as DialogBuilder
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import helpers.hideKeyboard
import logging.logError as logE
import logging.logError
import com.dorderio.core.util.iToast as showToast
import dialogs.createFallbackProgressDialog
import helpers.decimalFormatSymbols
import helpers.formatNumber
import helpers.findActivity as getActivity
import resources.isDarkTheme as isNightMode
import resources.isTablet
import resources.getString as stringFromRes
import extensions.isAlive as isActive
import helpers.roundPercent
import org.jetbrains.anko.appcompat.v7.Appcompat
import res.R
import extensions.lifecycleActivity
import com.dorderio.core.util.applyNeutralThemeOverlayIfWhitelabelled as applyNeutralThemeOverlay
import com.dorderio.core.util.applyCustomFontAndWhitelabel as applyWhitelabelToDialog

/**
 * Shows nothing and returns null when the fragment has no lifecycleActivity.
 */
fun Fragment.showEditTextDialog(
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    @StringRes messageRes: Int? = null,
    initialText: String? = null,
    inputType: Int = 0,
    configureEditText: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Int?
) = lifecycleActivity?.showEditTextDialog(titleRes, hintRes, messageRes, initialText, inputType, configureEditText, onSubmit)

/**
 * Resolves the resource ids to strings and delegates; a null messageRes means the dialog has no
 * message line.
 */
fun Context.showEditTextDialog(
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    @StringRes messageRes: Int? = null,
    initialText: String? = null,
    inputType: Int = 0,
    configureEditText: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Int?
): AlertDialog? = showEditTextDialog(
    stringFromRes(titleRes),
    stringFromRes(hintRes),
    messageRes?.let { stringFromRes(it) },
    initialText,
    inputType,
    configureEditText,
    onSubmit
)

fun Context.showEditTextDialog(
    title: String,
    hint: String,
    message: String?,
    initialText: String?,
    inputType: Int,
    configureEditText: ((EditText) -> Unit)?,
    onSubmit: (String) -> Int?
): AlertDialog? {
    // The dark style is chosen only for night mode on non-tablets, so tablets always get the light
    // StyledDialog.
    val dark = !isTablet && isNightMode
    val themeId = if (dark) R.style.StyledDialog_Dark else R.style.StyledDialog
    val context = ContextThemeWrapper(this, themeId)
    context.applyNeutralThemeOverlay(dark)
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // The decor view is passed only so the root's layout params resolve; attachToRoot is false
    // because the dialog becomes the view's parent.
    val view = layoutInflater.inflate(
        R.layout.dialog_edit_text,
        (getActivity()?.window?.decorView) as? ViewGroup, false
    )

    val inputLayout = view.findViewById<TextInputLayout>(android.R.id.inputArea)
    val editText = view.findViewById<EditText>(android.R.id.input)

    // inputType is a bit field; the password toggle icon is added only when the text password
    // variation bit is set.
    if (inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
        inputLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

    inputLayout.hint = hint
    // TYPE_CLASS_TEXT is OR'd in so the default inputType of 0 still gives a text field, e.g.
    // passing only TYPE_TEXT_VARIATION_PASSWORD yields a text password field.
    editText.setInputType(inputType or InputType.TYPE_CLASS_TEXT)
    editText.imeOptions = EditorInfo.IME_ACTION_DONE
    editText.setText(initialText)

    // Both buttons get empty handlers here; the positive one is rewired after showing so that a
    // failed submit does not close the dialog.
    val d = showDialogWithContentDescriptions(
        createCustomAlertBuilder(title, view, message) {
            positiveButton(android.R.string.ok) {}
            negativeButton(android.R.string.cancel) {}
        }
    )

    // Shared by the keyboard's done action and the positive button
    fun submit() {
        hideKeyboard(editText)
        // A non-null result from onSubmit is passed to the toast and the dialog stays open for
        // another try; null means success and dismisses it.
        val error = onSubmit(editText.textString())
        if (error != null)
            showToast(editText, error)
        else
            d?.dismissSafely()
    }

    editText.onImeAction { submit() }

    // Runs after the defaults above, so the caller can override input type, IME action or text.
    configureEditText?.invoke(editText)

    // getButton only returns the button once the dialog is shown, so this must follow the show
    // call; replacing the click listener also removes AlertDialog's automatic dismiss.
    d?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { submit() }
    // Null when there is no activity or showing the dialog threw.
    return d
}

fun Context.showCheckBoxDialog(
    @StringRes checkBoxTextRes: Int,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int?,
    checked: Boolean,
    configure: ((DialogBuilder<out AlertDialog>, View) -> Unit)?,
    onCheckedChange: ((Boolean) -> Unit)
): AlertDialog? = showCheckBoxDialog(stringFromRes(checkBoxTextRes), stringFromRes(titleRes), messageRes?.let { stringFromRes(it) }, checked, configure, onCheckedChange)

fun Context.showCheckBoxDialog(
    checkBoxText: String,
    title: String,
    message: String?,
    checked: Boolean,
    configure: ((DialogBuilder<out AlertDialog>, View) -> Unit)?,
    onCheckedChange: ((Boolean) -> Unit)
): AlertDialog? {
    val dark = !isTablet && isNightMode
    val themeId = if (dark) R.style.StyledDialog_Dark else R.style.StyledDialog
    val context = ContextThemeWrapper(this, themeId)
    context.applyNeutralThemeOverlay(dark)
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = layoutInflater.inflate(R.layout.dialog_check_box, getActivity()?.window?.decorView as? ViewGroup, false)

    val checkBox = view.findViewById<CompoundButton>(android.R.id.checkbox)
    // The initial state is set before the listener is attached, so onCheckedChange is not fired
    // for it.
    checkBox.isChecked = checked
    checkBox.text = checkBoxText
    // Reports each toggle immediately, not when the dialog is confirmed.
    checkBox.setOnCheckedChangeListener { _, isChecked -> onCheckedChange(isChecked) }

    return showDialogWithContentDescriptions(
        createCustomAlertBuilder(title, view, message) {
            // invoke returns Unit whenever configure is present, so the default OK button is added
            // only when configure is null; a caller's configure must add its own buttons.
            if (configure?.invoke(this, view) == null)
                positiveButton(android.R.string.ok) {}
        }
    )
}

/**
 * Resolves the ids with Context.getString and delegates; null ids mean no message or heading.
 */
fun Context.showProgressDialog(
    @StringRes messageRes: Int? = null,
    @StringRes headingRes: Int? = null,
    indeterminate: Boolean = true
) = showProgressDialog(messageRes?.let { getString(it) }, headingRes?.let { getString(it) }, indeterminate)

fun Context.showProgressDialog(
    message: String?,
    heading: String?,
    indeterminate: Boolean
): Dialog? {
    // Any failure while building the custom dialog is logged and the fallback dialog is tried; if
    // that also throws, null is returned.
    try {
        val dark = !isTablet && isNightMode
        val themeId = if (dark) R.style.StyledDialog_Dark else R.style.StyledDialog
        val context = ContextThemeWrapper(this, themeId)
        context.applyNeutralThemeOverlay(dark)
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Only the indeterminate layout has a dark variant; the determinate layout is the same in
        // both themes.
        val view = layoutInflater.inflate(
            if (indeterminate) {
                if (dark) R.layout.dialog_progress_custom_indeterminate_dark else R.layout.dialog_progress_custom_indeterminate
            } else {
                R.layout.dialog_progress_custom_determinate
            },
            getActivity()?.window?.decorView as? ViewGroup, false
        )

        // True when the layout has its own heading view, in which case the heading is never set as
        // the dialog title.
        var usesStandardHeading = false
        // The elvis branch also runs when a heading is given but the layout lacks
        // tvProgressHeading; the flag then stays false and the heading goes to setTitle below.
        heading?.let {
            (view.findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
                it.text = heading
                it.visibility = View.VISIBLE
                usesStandardHeading = true
            }
        } ?: run {
            (view.findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
                usesStandardHeading = true
            }
        }
        message?.let {
            // This lookup is not null-safe, so the layout is expected to contain
            // tvProgressMessage; otherwise the catch path takes over.
            view.findViewById<TextView>(R.id.tvProgressMessage).let {
                it.text = message
                it.visibility = View.VISIBLE
            }
        }

        return showDialogWithContentDescriptions(
            context.createAlertBuilder {
                if (!usesStandardHeading)
                    heading?.let { setTitle(it) }

                customView = view
            }
        )
    } catch (t: Throwable) {
        logError(t)
        try {
            return createFallbackProgressDialog(indeterminate, message, heading, null)
        } catch (t: Throwable) { logError(t) }
    }

    return null
}

/**
 * When the dialog has no heading view, as a title-based dialog would not, the heading goes to the
 * dialog title instead.
 */
fun Dialog.setProgressHeading(@StringRes headingRes: Int) {
    (findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
        it.setText(headingRes)
        it.visibility = View.VISIBLE
    } ?: setTitle(headingRes)
}

fun Dialog.setProgressHeadingText(heading: String?) {
    (findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
        it.text = heading
        // A null heading hides the view rather than leaving it empty.
        it.visibility = if (heading == null) View.GONE else View.VISIBLE
    } ?: setTitle(heading)
}

/**
 * Unlike the heading setters there is no title fallback, so this does nothing when the view is
 * absent.
 */
fun Dialog.setProgressMessage(@StringRes messageRes: Int) {
    (findViewById<View>(R.id.tvProgressMessage) as? TextView)?.let {
        it.setText(messageRes)
        it.visibility = View.VISIBLE
    }
}

fun Dialog.setProgressMessageText(message: String?) {
    (findViewById<View>(R.id.tvProgressMessage) as? TextView)?.let {
        it.text = message
        it.visibility = if (message == null) View.GONE else View.VISIBLE
    }
}

/**
 * With max 200 and progress 30, percentage is 15.0; 30.0 differs from it, so the number text shows
 * 30 beside the rounded percent. With max 100 and progress 42 both are 42.0 and the number text is
 * cleared. A max of 0 gives a non-finite double.
 */
fun Dialog.setProgressValue(progress: Int) {
    (findViewById<View>(android.R.id.progress) as? ProgressBar)?.let { progressBar ->
        progressBar.progress = progress
        val d = progress.toDouble()
        val percentage = d * 100 / progressBar.max
        val strPercentage = "${percentage.roundPercent().formatNumber()}${getPercentSign(decimalFormatSymbols)}"
        // The raw progress number is only shown when it differs from the percentage
        (findViewById<View>(R.id.progress_number) as? TextView)?.text = if (d == percentage) null else progress.formatNumber()
        (findViewById<View>(R.id.progress_percent) as? TextView)?.text = strPercentage
    }
}

fun Fragment.createCustomAlertBuilder(
    @StringRes titleRes: Int,
    view: View? = null,
    @StringRes messageRes: Int? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = lifecycleActivity?.createCustomAlertBuilder(titleRes, view, messageRes, configure)

fun Context.createCustomAlertBuilder(
    @StringRes titleRes: Int,
    view: View? = null,
    @StringRes messageRes: Int? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? {
    // Title and message are applied before configure runs, so configure can replace them or add
    // buttons.
    return getActivity()?.createAlertBuilder {
        setTitle(titleRes)
        messageRes?.let { setMessage(it) }
        view?.let { customView = it }
        configure?.invoke(this)
    }
}

fun Context.createCustomAlertBuilder(
    title: String,
    view: View?,
    message: String?,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)?
): DialogBuilder<AlertDialog>? {
    return getActivity()?.createAlertBuilder {
        setTitle(title)
        message?.let { setMessage(it) }
        view?.let { customView = it }
        configure?.invoke(this)
    }
}

fun Fragment.createAlertBuilder(
    configure: DialogBuilder<out AlertDialog>.() -> Unit
): DialogBuilder<AlertDialog>? = lifecycleActivity?.createAlertBuilder(configure)

/**
 * The builder is bound to the resolved activity rather than this context; configure runs with the
 * builder as receiver, and the same builder is returned.
 */
fun Context.createAlertBuilder(
    configure: DialogBuilder<out AlertDialog>.() -> Unit
): DialogBuilder<AlertDialog>? = getActivity()?.run {
    with(Appcompat(this)) {
        configure()

        this
    }
}

fun Fragment.createAlertBuilder(
    @StringRes messageRes: Int,
    @StringRes titleRes: Int? = null,
    configure: ((DialogBuilder<out AlertDialog>) -> Unit)? = null
): DialogBuilder<AlertDialog>? = lifecycleActivity?.createAlertBuilder(messageRes, titleRes, configure)

/**
 * Here configure takes the builder as a parameter; it runs after title and message are set, so it
 * can override them.
 */
fun Context.createAlertBuilder(
    @StringRes messageRes: Int,
    @StringRes titleRes: Int? = null,
    configure: ((DialogBuilder<out AlertDialog>) -> Unit)? = null
) = getActivity()?.run {
    val b = Appcompat(this)

    titleRes?.let { b.setTitle(it) }
    b.setMessage(messageRes)

    configure?.invoke(b)

    b
}

fun Fragment.createAlertBuilder(
    message: String,
    title: String?,
    configure: ((DialogBuilder<out AlertDialog>) -> Unit)?
): DialogBuilder<AlertDialog>? = lifecycleActivity?.createAlertBuilder(message, title, configure)

fun Context.createAlertBuilder(
    message: String,
    title: String? = null,
    configure: ((DialogBuilder<out AlertDialog>) -> Unit)? = null
) = getActivity()?.run {
    val b = Appcompat(this)

    title?.let { b.setTitle(it) }
    b.setMessage(message)

    configure?.invoke(b)

    b
}

/**
 * Uses this context directly with no activity lookup, so the result is never null; which gives the
 * clicked item's index in items.
 */
fun Context.createSelectorAlertBuilder(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (Int) -> Unit
): DialogBuilder<AlertDialog> =
    with(Appcompat(this)) {
        title?.let { setTitle(it) }
        setItems(items) { _, _, which ->
            onClick(which)
        }
        return@with this
    }

/**
 * Clicks are forwarded only while isActive holds for the fragment at the time of the click.
 */
fun Fragment.createSelectorAlertBuilder(
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (Int) -> Unit
): DialogBuilder<AlertDialog>? = lifecycleActivity?.createSelectorAlertBuilder(title, items) { which ->
    if (isActive)
        onClick(which)
}

/**
 * The neutral button uses the same default description as the negative one.
 */
fun showDialogWithContentDescriptions(
    d: DialogBuilder<out AlertDialog>?,
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? = try {
    // Button content descriptions are set after show because the buttons are looked up on the
    // shown dialog.
    d?.show()?.apply {
        applyWhitelabelToDialog(null)
        getButton(DialogInterface.BUTTON_POSITIVE)?.contentDescription = positiveContentDescription
        getButton(DialogInterface.BUTTON_NEGATIVE)?.contentDescription = negativeContentDescription
        getButton(DialogInterface.BUTTON_NEUTRAL)?.contentDescription = neutralContentDescription
    }
} catch (t: Throwable) {
    // Failures from show or the styling calls are logged, and null is returned instead of
    // throwing.
    logE(3, t)
    null
}

/**
 * Shows through the shared path and then makes the dialog non-cancelable, so only its buttons or
 * code can close it; the neutral button keeps its default description.
 */
fun showPersistentDialog(
    d: DialogBuilder<out AlertDialog>?,
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel"
): AlertDialog? =
    showDialogWithContentDescriptions(
        d,
        positiveContentDescription,
        negativeContentDescription
    )?.apply {
        setCanceledOnTouchOutside(false)
        // Also blocks the back key, which setCanceledOnTouchOutside alone would not.
        setCancelable(false)
    }
