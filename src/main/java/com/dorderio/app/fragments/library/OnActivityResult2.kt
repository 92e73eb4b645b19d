/*
 * Completion step that waits for both content and colors to finish loading, then applies a picked
 * color to the placeholder key. OnActivityResult3 and OnActivityResult4 set the shared Ref flags
 * and both call this. The first call returns early and the second does the work. An existing color
 * asset linked to the content is patched on the server, a missing one is added, and TRANSPARENT
 * changes nothing.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color.TRANSPARENT
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.getColors
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.app.utilities.toRequestBody
import kotlin.jvm.internal.Ref
import extensions.lifecycleActivity

class OnActivityResult2(
    private val fragment: BrandKitElementsWithPlaceholders<*>,
    private val contentLoaded: Ref.BooleanRef,
    private val colorsLoaded: Ref.BooleanRef,
    private val error: Ref.BooleanRef,
    private val key: String,
    private val color: Int
) : () -> Unit {
    override fun invoke() {
        // Whichever load finishes first returns here, and only the call that sees both flags set
        // goes on.
        if (!contentLoaded.element || !colorsLoaded.element)
            return

        if (error.element) {
            fragment.hideProgress()
            fragment.showAccessError(true)
        } else {
            val content = fragment.brandKitContext.findContent(key)
            // The color asset is the entry whose id equals the content's assetId. It is null when
            // either the content or a match is missing.
            val colors = if (content != null) fragment.brandKitContext.getColors() else null
            val asset = content?.let { colors?.find { color -> color.id == it.assetId } }
            val endpoint = "${BrandKitAssetType.COLOR.getEndpoint(fragment.brandKitContext.endpointPrefix())}/${asset?.id}"

            // The asset is cloned so that the cached asset keeps its old value until the PATCH
            // succeeds.
            if (asset != null && color != TRANSPARENT) {
                val newAsset = asset.clone()
                newAsset.color = color.toBgrInt()
                fragment.showProgress()

                FirestarterK(
                    fragment.lifecycleActivity,
                    endpoint,
                    newAsset.toJson().toRequestBody(),
                    fragment.brandKitContext.baseUrl(),
                    method = MethodType.PATCH
                ) {
                    if (it.result != null) {
                        // Only the value is copied back into the cached asset, which keeps the
                        // cached object identity.
                        asset.value = newAsset.value
                        fragment.updateAsset(asset, key)
                    } else {
                        fragment.hideProgress()
                        fragment.showAccessError(true)
                    }
                }
            } else if (color != TRANSPARENT) {
                fragment.addAsset(BrandKitColor().also { it.color = color.toBgrInt() }, key, false)
            } else {
                fragment.hideProgress()
            }
        }
    }
}
