/*
 * Opens the activity's feedback form, with AddAndroidErrorReason passed as the transform.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.utilities.showFeedbackForm

object ShowSupportForm : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.showFeedbackForm(transform = AddAndroidErrorReason)
    }
}
