package com.dorderio.app.utilities

import android.app.Activity
import api.ApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.base.onUiThread
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import config.ConfigLoader
import kotlinx.coroutines.CancellationException
import logging.logException
import logging.stackTraceString
import org.json.JSONObject
import java.lang.ref.WeakReference

/** The endpoint that takes the payment of a marketplace item. */
private const val PAYMENT_ENDPOINT = "payment/gateway/stripe/process"

/** The endpoint that hands over the licenses of marketplace items. */
private const val LICENSES_ENDPOINT = "business/marketplace/licences"

/**
 * Obtains the license of the marketplace item [joPurchase] (its purchase as the marketplace
 * describes it) for the brand kit [brandKitContext] (the current one when null), where the
 * licensed files go ([assetType]: the kind of asset the caller expects, handed over first). An
 * item bought one-off ("one_off") is paid first, with what the user's subscription covers
 * ([ObtainLicense]); any other item is only licensed ([ObtainLicense7]). The server alone
 * decides: a refusal licenses nothing. [callback] gets the licensed files, or null after the user
 * was told why not (by [onError] when it answers non-null, else by a dialog offering to contact
 * support).
 */
fun Activity.obtainLicense(
    joPurchase: JSONObject?,
    contentType: String? = null,
    brandKitContext: BrandKitContext? = null,
    assetType: BrandKitAssetType? = null,
    onError: ((Activity, String, Exception, JSONObject?) -> Any?)? = null,
    callback: Activity.(List<BrandKitAsset>?) -> Unit
) {
    if (joPurchase == null) {
        toastRequestProcessingError()
        callback(null)
        return
    }

    val licenseCallback: (Activity, List<Any?>?) -> Unit = { activity, assets ->
        // The files of the expected kind first, as the pickers take the first one
        val licensed = assets?.filterIsInstance<BrandKitAsset>()
        activity.callback(licensed?.sortedBy { assetType != null && BrandKitAssetType.fromValue(it.type) != assetType })
    }
    val obtainLicense = ObtainLicense(this, joPurchase, contentType, brandKitContext ?: BrandKitContext.current(), onError, licenseCallback)

    if (joPurchase.has("one_off"))
        obtainLicense()
    else
        ObtainLicense7(obtainLicense)()
}

/**
 * Pays for the one-off marketplace item [joPurchase] (`POST payment/gateway/stripe/process`, what
 * the user's subscription covers) and then obtains its license (`POST business/marketplace/licences`),
 * for [target]; see [obtainLicense]. A payment refused while subscribed is looked into
 * ([ObtainLicenseSubscribed]); the license's answer goes to [ObtainLicenseResultHandler].
 */
class ObtainLicense(
    val target: Activity,
    val joPurchase: JSONObject,
    val licenseContentType: String?,
    val brandKitContext: BrandKitContext,
    val onError: ((Activity, String, Exception, JSONObject?) -> Any?)?,
    val callback: (Activity, List<Any?>?) -> Unit
) {
    /** The activity, for the feedback form opened later from a dialog. */
    val activityRef = WeakReference(target)

    /** What the requests send: the purchase, the content type and the kit the files go to. */
    val joParams: JSONObject = JSONObject()
        .put("purchase", joPurchase)
        .put("context", if (brandKitContext.isCompany) "company" else "user")
        .also { params -> licenseContentType?.let { params.put("content_type", it) } }

    /** Opens the feedback form with [reason], the request and answer ([addRequestAndResponse]) and [e]. */
    fun feedback(addRequestAndResponse: (JSONObject) -> JSONObject?): (String, Throwable) -> Unit = { reason, e ->
        activityRef.get()?.showFeedbackForm(Support.PURCHASE, includeDetails = true) { joData ->
            joData.put("reason", reason)
            addRequestAndResponse(joData)
            joData.put("error", stackTraceString(e).toReportText())
        }
    }

    /** Pays, then asks for the license. */
    operator fun invoke() {
        scopeOf(target).launchSafely {
            val onlyRequest: (JSONObject) -> JSONObject? = { joData -> joData.put("request_params", joParams) }

            val response = try {
                Dorderio.repository.request(PAYMENT_ENDPOINT, ConfigLoader.apiUrl(), joParams.toRequestBody())
                    .also { it.endpoint = PAYMENT_ENDPOINT }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logException(6, e)
                onUiThread(target, ObtainLicenseError(this@ObtainLicense, "marketplace_payment_request_failed", e, onlyRequest, feedback(onlyRequest)))
                return@launchSafely
            }

            val addRequestAndResponse: (JSONObject) -> JSONObject? = { joData ->
                joData.put("request_params", joParams).put("response", response.json ?: response.data?.toString())
            }
            val showFeedback = feedback(addRequestAndResponse)

            when {
                response.networkFailure -> onUiThread(target, ObtainLicenseRequestError(this@ObtainLicense))
                !response.success -> onUiThread(target, ObtainLicenseSubscribed(this@ObtainLicense, response, addRequestAndResponse, showFeedback))
                else -> {
                    val body = JSONObject(joParams.toString()).put("licenses", org.json.JSONArray().put(joPurchase))
                    response.json?.let { body.put("payment", it) }
                    val licenseResult = try {
                        Dorderio.repository.request(LICENSES_ENDPOINT, ConfigLoader.apiUrl(), body.toRequestBody())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        logException(6, e)
                        onUiThread(target, ObtainLicenseErrorAlternate(this@ObtainLicense, "marketplace_license_request_failed", e, addRequestAndResponse, showFeedback))
                        return@launchSafely
                    }
                    val typedResult = ApiResponse(licenseResult.data as? JSONObject, licenseResult.statusCode)
                        .also { it.endpoint = LICENSES_ENDPOINT }
                    ObtainLicenseResultHandler(this@ObtainLicense, response, addRequestAndResponse, showFeedback)(typedResult)
                }
            }
        }
    }
}

/**
 * The license arrived without files after the payment went through (see
 * [ObtainLicenseResultHandler]): the user is told with [reason] and [e], by the owner's onError
 * or a dialog offering to contact support; the callback gets null.
 */
class ObtainLicenseMissing(
    val handler: ObtainLicenseResultHandler,
    val reason: String,
    val e: Exception
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        val outer = handler.outer
        if (outer.onError?.invoke(activity, reason, e, handler.addRequestAndResponse(JSONObject())) == null)
            activity.showContactErrorDialog(reason = reason, error = e, onContactClick = { handler.showFeedback(reason, e) })
        outer.callback(activity, null)
    }
}

/** The license request got no answer (see [ObtainLicenseResultHandler]): the user is told, the callback gets null. */
class ObtainLicenseFailed(
    val handler: ObtainLicenseResultHandler
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.toastCheckConnectionOrError()
        handler.outer.callback(activity, null)
    }
}
