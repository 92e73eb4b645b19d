package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * [obtainLicense] started from a background task (this task of `doAsync`), with the request
 * parameters [joParams] sent along with those of [ObtainLicense.joParams]: obtains the license of
 * the marketplace item [joPurchase] for the brand kit [brandKitContext], paid first when it is
 * bought one-off ([ObtainLicense]), else only licensed ([ObtainLicense7]). The server alone
 * decides: a refusal licenses nothing.
 *
 * [callback] runs on the main thread with the task's receiver and the licensed files, those of
 * [assetType] first; or with null after the user was told why not (by [onError] when it answers
 * non-null, else by a dialog offering to contact support). Nothing runs once the receiver is gone.
 */
fun <T : Activity> AnkoAsyncContext<T>.processLicensePurchase(
    joPurchase: JSONObject?,
    joParams: JSONObject,
    licenseContentType: String?,
    brandKitContext: BrandKitContext,
    assetType: BrandKitAssetType?,
    onError: ((Activity, String, Exception, JSONObject?) -> Any?)?,
    callback: T.(List<BrandKitAsset>?) -> Unit
) {
    uiThread { activity ->
        if (joPurchase == null) {
            activity.toastRequestProcessingError()
            activity.callback(null)
            return@uiThread
        }

        val obtainLicense = ObtainLicense(activity, joPurchase, licenseContentType, brandKitContext, onError) { _, assets ->
            val licensed = assets?.filterIsInstance<BrandKitAsset>()
            activity.callback(licensed?.sortedBy { assetType != null && BrandKitAssetType.fromKey(it.type) != assetType })
        }
        for (key in joParams.keys())
            obtainLicense.joParams.put(key, joParams.get(key))

        if (joPurchase.has("one_off"))
            obtainLicense()
        else
            ObtainLicense7(obtainLicense)()
    }
}

/**
 * The licensed files [assets] were handed over (see [processLicensePurchase]): the screens that
 * show owned licences hear of them; see [handleLicensedAssets].
 */
fun Activity.processDownloadedItems(assets: Collection<BrandKitAsset>) = handleLicensedAssets(assets)
