/*
 * Logs a printing error and shows a red snackbar. Retry wording and a Retry action text appear
 * only when order printing is available, and the action re-runs the save with the PRINT action.
 */
package com.dorderio.app.activity.main

import resources.color as getColor
import resources.getString
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners15(private val activity: DesignEditorActivity) :
    (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, dataArray: JSONArray?, error: String?) {
        Logger.d("editor.printing.error: $data")
        // Read once, so the message and the action text agree.
        val orderPrintAvailable = activity.isOrderPrintAvailable()
        activity.showSnackbarDefaults(
            getString(R.string.terrible_failure) + '\n' + getString(
                if (orderPrintAvailable)
                    R.string.tap_to_try_again
                else
                    R.string.please_try_again_soon
            ),
            color = getColor(activity, R.color.error),
            actionText = if (orderPrintAvailable) getString(R.string.retry) else null
        ) {
            activity.performSave(DesignEditorActivity.ActionOnSave.PRINT)
        }
    }
}
