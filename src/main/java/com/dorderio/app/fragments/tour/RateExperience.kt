/*
 * Shows a rating slider for a project and acts when the user releases it. Each release logs the
 * rating and marks the project as rated, then picks one of three branches. Ratings below 5 ask for
 * feedback, and if that is skipped they offer to send the PDF through skipFeedback. Ratings of 9
 * or more ask for an in-app review while prefsKeyDoNotShowRating is unset, and all other ratings
 * thank the user and close.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import notifications.OneSignalCallbacks
import android.os.Bundle
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.openInAppReview
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.sendPdf
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragment
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragmentDefaults
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import com.onesignal.OneSignal
import common.getBoolean
import common.ratingText
import common.put as setBoolean
import extensions.projectId
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.dialog_rate_experience.*
import extensions.lifecycleActivity

class RateExperience : DialogScreenFragment(), SeekBar.OnSeekBarChangeListener {

    override val title = "Rate Experience"

    override fun setUpContent(savedInstanceState: Bundle?) {
        bClose.setOnClickListener { dismiss() }
        // The fragment is its own listener, so the label update and the rating logic run from the
        // callbacks below.
        sbRating.setOnSeekBarChangeListener(this)
    }

    override val layoutResource: Int
        get() = R.layout.dialog_rate_experience

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress starts at 0 and the rating at 1, so a progress of 0 shows rating 1.
        tvRating?.text = (progress + 1).ratingText
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The rating uses the same offset as the label, so a progress of 3 gives rating 4, which
        // falls into the feedback branch.
        val rating = seekBar.progress + 1

        Analytics.logEvent("experience_rating", mapOf("item" to "pdf", "app" to "exampleApp", "rating" to "$rating"))

        // The project is marked rated before branching, so every branch records it under a key
        // that includes projectId.
        prefs.setBoolean("prefsKeyProjectWasRated_$projectId", true)

        if (rating < 5) {
            // This stays true unless Send feedback is tapped. Skip, back or any other dismissal
            // therefore leads to skipFeedback through the dismiss listener.
            var skipped = true

            createAlertBuilderWithTitleForFragment(
                R.string.please_explain_what_we_can_do_to_improve_your_experience,
                R.string.thank_you_for_giving_us_feedback
            ) {
                positiveButton(R.string.send_feedback) {
                    skipped = false

                    // The activity is read before dismiss(), so the feedback form opens on the
                    // activity held while the dialog was shown. If there is none, the code falls
                    // back to skipFeedback.
                    val activity = lifecycleActivity
                    dismiss()

                    if (activity != null) {
                        activity.showFeedbackForm(Support.UNHAPPY, true) {
                            it.put("reason", "bad_pdf")
                                .put("project_id", projectId)
                                .put(
                                    "rating",
                                    rating
                                )
                        }
                    } else skipFeedback(rating)
                }

                negativeButton(R.string.skip) {}
            }.showDialogWithContentDescriptionsDefaults(feedback.button.contact.key)?.let {
                // The listener call returns Unit rather than null, so the elvis branch below runs
                // only when showing the alert returned null. In that case skipFeedback runs at
                // once.
                it.setOnDismissListener {
                    if (skipped) skipFeedback(rating)
                }
            } ?: skipFeedback(rating)
        } else if (rating >= 9 && !prefs.getBoolean("prefsKeyDoNotShowRating")) {
            prefs.setBoolean("prefsKeyDoNotShowRating", true)

            okHttpClient
            OneSignal.getTags(OneSignalCallbacks)

            showContextToastRes(lifecycleActivity, R.string.great_let_other_people_know_of_your_opinion)

            lifecycleActivity?.openInAppReview()

            dismiss()
        } else {
            showContextToastRes(lifecycleActivity, R.string.thank_you_for_giving_us_feedback)
            dismiss()
        }
    }

    /**
     * Asks whether developers may check the file. The PDF is sent with a subject built from
     * projectId and the rating, so project "abc" rated 3 gives "abc rated 3".
     */
    fun skipFeedback(rating: Int) {
        // Declared before assignment so the click handler can close this same dialog once sendPdf
        // reports completion.
        var alertDialog: AlertDialog? = null
        alertDialog = createAlertBuilderWithTitleForFragmentDefaults(
            R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q
        ) {
            positiveButton(R.string.send_pdf) {
                // Overridden on show to avoid dismissing the dialog.
            }

            negativeButton(android.R.string.cancel) {}
        }.showDialogWithContentDescriptionsDefaults(feedback.button.contact.key)?.apply {
            // The replaced handler leaves the dialog open while the PDF is sent. It closes only
            // through the sendPdf callback or the cancel button.
            getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                toolbarActivity?.sendPdf(projectId + " rated " + rating, arrayOf("bad PDF")) { alertDialog?.dismissSafely() }
            }

            // Closing this dialog in any way also closes the rating fragment.
            setOnDismissListener { this@RateExperience.dismiss() }
        }
    }

    companion object {
        const val NONE = 0
    }
}
