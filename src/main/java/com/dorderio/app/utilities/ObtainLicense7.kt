package com.dorderio.app.utilities

import android.app.Activity
import api.AnyApiResponse
import api.ApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.base.onUiThread
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import config.ConfigLoader
import kotlinx.coroutines.CancellationException
import logging.logException
import logging.logWarning
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Obtains the license of a marketplace item that is not bought one-off (free, or covered already)
 * for [thisObtainLicense]: `POST business/marketplace/licences` with its purchase, and nothing is
 * paid. The server alone decides; its answer is handled by [ObtainLicense7Response] and the
 * handlers around it ([ObtainLicense7Success], [ObtainLicense7Failure], [ObtainLicense7Cancelled],
 * [LicenseErrorHandler]).
 */
class ObtainLicense7(val thisObtainLicense: ObtainLicense) {

    /** What the request sends; see [ObtainLicense.joParams]. */
    val joParams: JSONObject get() = thisObtainLicense.joParams

    /** See [ObtainLicense.onError]. */
    val onError: ((Activity, String, Exception, JSONObject?) -> Any?)? get() = thisObtainLicense.onError

    /** See [ObtainLicense.callback]. */
    val callback: (Activity, List<Any?>?) -> Unit get() = thisObtainLicense.callback

    /** Asks for the license. */
    operator fun invoke() {
        val target = thisObtainLicense.target
        scopeOf(target).launchSafely {
            val body = JSONObject(joParams.toString()).put("licenses", JSONArray().put(thisObtainLicense.joPurchase))
            val response: AnyApiResponse = try {
                Dorderio.repository.request("business/marketplace/licences", ConfigLoader.apiUrl(), body.toRequestBody())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logException(6, e)
                ApiResponse(null, 999)
            }
            response.endpoint = "business/marketplace/licences"
            val step = ObtainLicense7Response(this@ObtainLicense7, response)

            val assets = response.json?.optJSONArray("resources")?.let { resources ->
                (0 until resources.length()).mapNotNull { i -> resources.optJSONObject(i)?.let(ObtainLicenseAssetsPurchased) as? BrandKitAsset }
            }

            when {
                response.success && !assets.isNullOrEmpty() -> {
                    thisObtainLicense.brandKitContext.addAssets(assets, notify = true)
                    onUiThread(target, ObtainLicense7Success(step, assets))
                }
                response.networkFailure -> {
                    val success = Ref.ObjectRef<Boolean?>().apply { element = false }
                    onUiThread(target, LicenseErrorHandler(success, null, null, null, this@ObtainLicense7, response, step.addRequestAndResponse, step.showFeedback))
                }
                response.isError -> onUiThread(target, ObtainLicense7Cancelled(step))
                else -> {
                    // Refused, or granted without files: the reason tells the two apart in the report
                    val reason = if (response.success) "marketplace_license_missing" else "marketplace_license_refused_${response.statusCode}"
                    val e = Exception("Marketplace license not obtained: ${response.endpoint} ${response.statusCode} - ${response.json ?: response.data}")
                    logWarning(e)
                    onUiThread(target, ObtainLicense7Failure(step, reason, e))
                }
            }
        }
    }
}

/**
 * The answer [response] of the license request of [owner], with what the handlers report of it:
 * the request and the answer ([addRequestAndResponse]) and the feedback form ([showFeedback]).
 */
class ObtainLicense7Response(
    val owner: ObtainLicense7,
    val response: AnyApiResponse
) {
    /** Adds the request and the answer's status to a report. */
    val addRequestAndResponse = RequestAndResponse(owner, response)

    /** Opens the feedback form with a reason and an error. */
    val showFeedback = ErrorFeedbackHandler(owner, addRequestAndResponse)
}
