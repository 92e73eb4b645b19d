/*
 * Sets the submission's "reason" field to a fixed value, replacing any earlier one.
 */
package com.dorderio.app.fragments

import org.json.JSONObject

object AddAndroidErrorReason : (JSONObject) -> Unit {
    override fun invoke(submission: JSONObject) {
        submission.put("reason", "android_error")
    }
}
