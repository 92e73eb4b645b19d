/*
 * Editor callback that ignores its three results and starts a silent sign-in with stored
 * credentials, tagged with the action and param. The result handler then retries the wrapped call
 * or shows a failure toast.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class SafeEditorCallWithResult(val activity: DesignEditorActivity, val action: String, val param: String?, val call: SafeEditorCallAction) :
    (JSONObject?, JSONArray?, String?) -> Unit
{
    override fun invoke(r0: JSONObject?, r1: JSONArray?, r2: String?) {
        val cause = "EDITOR $action: $param"
        val callback = SafeEditorCallResultHandler(this)
        activity.silentSignInWithStoredCredentials(cause, callback)
    }
}
