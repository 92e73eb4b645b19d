/*
 * Shows setup step 1 of a dialog sequence, where the user ticks project-type checkboxes, and saves
 * the choices to the user's details. On open, each cached "dorderio_specific_use" value ticks the
 * checkbox whose position in llUserProjects equals the matching UserProjectsType ordinal. A value
 * that matches no type fills the "other" text field. Next, or the keyboard action in that field,
 * runs submit, which saves the values and then opens SETUP_FORMATS. Back returns to
 * SETUP_USER_TYPE.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import setup.SetupAccountDialog as DialogFragmentBase
import kotlinx.android.synthetic.main.dialog_setup_projects.*
import logging.Logger2 as Logger
import extensions.lifecycleActivity

class SetupProjects : DialogFragmentBase() {
    override val screen = DialogScreen.SETUP_PROJECTS
    override val layout = R.layout.dialog_setup_projects
    override val step = 1

    override fun setupButtons(db: AlertDialog.Builder) {
        // The empty handler is replaced in onDialogCreated, so a click does not dismiss the dialog
        // before submit has checked the input.
        db.setPositiveButton(R.string.next) { _, _ -> }
        db.setNegativeButton(R.string.back) { _, _ -> showDialog(DialogScreen.SETUP_USER_TYPE) }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpScreen()

        // Unticking Other hides the text field and drops its focus. Any typed text stays in the
        // field.
        cbOther.setOnCheckedChangeListener { _, isChecked -> etOther.apply { visibility = if (isChecked) View.VISIBLE else View.GONE; if (!isChecked) clearFocus() } }

        etOther.onImeAction {
            submit()
        }

        val currentProjects = Cache.userDetails?.get("dorderio_specific_use")

        if (currentProjects != null)
            for (projectTypeName in currentProjects) {
                // This relies on child order matching enum ordinal order. A value with appended
                // "other" text fails valueOf, so it is logged and handled below.
                val e = try {
                    (llUserProjects.getChildAt(UserProjectsType.valueOf(upperCaseLocaleIndependent(projectTypeName)).ordinal) as CheckBox).isChecked = true
                    null
                } catch (t: Throwable) {
                    Logger.log(2, Logger.stackTraceString(t))
                    t
                }

                // Values that are not a project type name carry the free text entered for "other"
                if (e != null) {
                    val projectTypeOther = UserProjectsType.OTHER_PROJECTS

                    // For a value starting with the lowercase OTHER_PROJECTS name, the prefix is
                    // removed and the rest is trimmed, then put in etOther. This reverses the
                    // format that submit builds.
                    if (projectTypeName.startsWith(nameLowerCase(projectTypeOther))) {
                        etOther.setText(projectTypeName.removePrefix(nameLowerCase(projectTypeOther)).trim())
                        cbOther.isChecked = true
                    }
                }
            }
    }

    override fun onDialogCreated(d: AlertDialog) {
        super.onDialogCreated(d)

        // Exceptions thrown by submit are logged at level 6 and shown in the contact error dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val e = try {
                submit()
                null
            } catch (t: Throwable) {
                Logger.logThrowable(6, t)
                t
            }

            if (e != null)
                lifecycleActivity?.showContactErrorDialog(t = e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun submit() {
        // Index i maps to UserProjectsType.values()[i]. More children than enum values would throw
        // here.
        val projectTypes = (0 until llUserProjects.childCount).mapNotNull { i -> if ((llUserProjects.getChildAt(i) as CheckBox).isChecked) UserProjectsType.values()[i] else null }

        if (projectTypes.isEmpty())
            showFragmentToastRes(R.string.please_select_at_least_one_option)
        else {
            // A visible progress view means a save is already running, so repeated taps send no
            // duplicate request.
            if (view?.findViewById<View?>(R.id.progressMain)?.visibility != View.VISIBLE) {
                setProgressVisibility(View.VISIBLE)

                val selectionValues = projectTypes.map {
                    // Only OTHER_PROJECTS gets a space and the typed text appended, and only when
                    // the text is non-empty.
                    nameLowerCase(it) + (if (it == UserProjectsType.OTHER_PROJECTS && etOther.textString.isNotEmpty()) " ${etOther.textString}" else "")
                }

                // Each value is sent as its own pair under the same key. On failure the progress
                // view is hidden. On success each value is reported to analytics before the next
                // screen opens.
                lifecycleActivity?.updateUserDetails(
                    *selectionValues.map { "dorderio_specific_use" to it }.toTypedArray(),
                    onFailure = { _ ->
                        setProgressVisibility(View.GONE)
                        true
                    }
                ) {
                    selectionValues.forEach {
                        Analytics.onUserAttributeSet("dorderio_specific_use", mapOf("value" to it))
                    }

                    showDialog(DialogScreen.SETUP_FORMATS)
                }
            }
        }
    }
}
