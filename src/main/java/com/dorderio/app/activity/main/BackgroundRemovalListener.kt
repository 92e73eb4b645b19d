/*
 * Handles a background-removal result for DesignEditorActivity. It acts only when the error string
 * equals currentScreen3: it clears backgroundRemovalTarget and re-appends the applicable elements.
 * On failure it also logs the reported error and shows a toast.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toastCheckConnectionOrError as toastIfConnected
import logging.i
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.flyers.R
import org.json.JSONObject

class BackgroundRemovalListener(private val activity: DesignEditorActivity) : ((JSONObject?, Boolean, String?) -> Unit) {

    override fun invoke(obj: JSONObject?, success: Boolean, error: String?) {
        with(activity) {
            // A null error, or one that differs from currentScreen3, makes the whole call do
            // nothing.
            if (error != null && error == currentScreen3) {
                backgroundRemovalTarget = null

                if (success) {
                    // On success, elements are appended only when no element's id equals error. On
                    // failure they are appended in every case.
                    if (elements.none { it.id == error })
                        appendAll(getApplicableElements())
                } else {
                    appendAll(getApplicableElements())
                }

                if (!success) {
                    val err = obj?.optStringNullWithDefaults("error")

                    if (err != null) {
                        i { "Background removal failed with error: $err" }
                    } else {
                        i { "Background removal failed without error message: $obj" }
                    }

                    toastIfConnected(R.string.failed_to_load_image)
                }
            }
        }
    }
}
