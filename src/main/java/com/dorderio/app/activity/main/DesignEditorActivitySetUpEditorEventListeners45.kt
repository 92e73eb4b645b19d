/*
 * Handles the editor's signal that an image quality check has started, and acts on it only while
 * the activity's print flow is at the IMAGES step.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners45(val editor: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        with (editor) {
            // During the IMAGES step, show loading, reset the print status to null and announce
            // the start.
            if (printStep == DesignEditorActivity.PrintStep.IMAGES) {
                setLoading(true)
                setPrintStatus(null)
                Event("cmdCheckImageQualityStarted").post(0L)
            } else {
                // Out of step: close the IMAGES step with true and report the mismatch instead of
                // starting a check.
                finishPrintStep(DesignEditorActivity.PrintStep.IMAGES, true)
                Logger.report(Exception("Received design.image.checkQuality.start outside image quality check"))
            }
        }
    }
}
