package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event

/**
 * The licenses of [assets] were obtained on a payment screen of [activity]: the screens that show
 * owned licenses hear of it ("cmdNotifyOwnedLicensesChanged", with the assets), the credit
 * balance is read again (licensing may have spent credits), then [then] runs.
 */
fun handleLicensedAssets(activity: Activity, assets: Collection<BrandKitAsset>, then: (() -> Unit)? = null) {
    Event("cmdNotifyOwnedLicensesChanged", assets.toList()).post(0L)
    activity.fetchCredit()
    then?.invoke()
}

/** See [handleLicensedAssets]. */
@JvmName("handleLicensedAssetsOn")
fun Activity.handleLicensedAssets(assets: Collection<BrandKitAsset>, then: (() -> Unit)? = null) =
    handleLicensedAssets(this, assets, then)
