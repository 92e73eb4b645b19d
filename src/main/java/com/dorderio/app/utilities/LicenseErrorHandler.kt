/*
 * Completes a license request on an activity. The callback receives the assets when success holds
 * true; otherwise an error toast is shown and the callback gets null. Only when both reason and e
 * are set does it go on to error reporting.
 */
package com.dorderio.app.utilities

import android.app.Activity
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LicenseErrorHandler(
    val success: Ref.ObjectRef<Boolean?>,
    val assets: List<BrandKitAsset>?,
    val reason: String?,
    val e: Exception?,
    val owner: ObtainLicense7,
    val response: ApiResponse,
    val addRequestAndResponse: RequestAndResponse,
    val showFeedback: ErrorFeedbackHandler
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        owner.callback(activity, if (success.element == true) assets else {
            activity.toastRequestProcessingError()
            null
        })

        if (reason == null)
            return

        if (e == null)
            return

        // A non-null result from onError counts as handled; a null result or a missing onError
        // falls through to the suggest-contact dialog.
        if (owner.onError?.invoke(activity, reason, e, addRequestAndResponse(JSONObject())) != null)
            return

        activity.showSuggestContactDialog(reason) { showFeedback(reason, e) }
    }
}
