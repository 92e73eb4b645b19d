/*
 * Completes a brand kit license in the design editor, given the purchased items or null when
 * nothing was bought. A bought element of the expected type is either placed as an image or opened
 * on its element page, and any other purchase becomes online media built from the license data.
 * With no purchase, putElementState handles an element the subscription no longer includes;
 * otherwise the element is deleted in the web view by its svg id.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import o.sendCommand
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.updateBrandKitAssets
import com.dorderio.flyers.R
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement

class BrandKitLicensePlacement(
    private val expectingType: BrandKitAssetType,
    private val replaceAsImage: Boolean,
    private val licenseable: Licenseable,
    private val wasIncludedInSubscription: Boolean
) : (DesignEditorActivity, List<*>?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, purchased: List<*>?) {
        activity.hideProgress(true)

        if (purchased != null) {
            updateBrandKitAssets(activity, purchased)

            // Takes the first purchased item whose type key maps to expectingType. Every item must
            // be a BrandKitAsset or the cast throws. A match that is not a BrandKitElement yields
            // null, which sends control to the online-media branch.
            val id = purchased.firstOrNull {
                BrandKitAssetType.fromKey((it as BrandKitAsset).type) == expectingType
            } as? BrandKitElement

            if (replaceAsImage && id != null) activity.clearShoppingCart {
                activity.placeSelectedPhotos(id.toMedia().apply { willReplaceSvgId = licenseable.willReplaceSvgId }, null, justLicensed = true)
            } else if (id != null) {
                activity.openElementPage(id, licenseable.willReplaceSvgId!!)
            } else {
                val e = Media(Media.typeOnlineUrl).apply {
                    this.copyLicenseDataFrom(licenseable)
                }

                activity.clearShoppingCart {
                    activity.placeSelectedPhotos(e, null, justLicensed = true)
                }
            }
        } else if (wasIncludedInSubscription && !licenseable.includedInSubscription) {
            DesignEditorActivity.putElementState(activity, licenseable, licenseable.willReplaceSvgId!!, replaceAsImage)
        } else
            activity.findViewById<WebView>(R.id.webView)?.sendCommand(licenseable.willReplaceSvgId!!, "delete")
    }
}
