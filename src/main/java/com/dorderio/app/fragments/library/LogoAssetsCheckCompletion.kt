package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitElement

import kotlin.jvm.internal.Ref

// Applies the loaded logo assets once both the folders and the logos have finished loading
class LogoAssetsCheckCompletion(
    private val holder: BrandKitElementsWithPlaceholders.LogosOrIconsViewHolder,
    private val foldersLoaded: Ref.BooleanRef,
    private val logosLoaded: Ref.BooleanRef,
    private val assets: Map<String, List<BrandKitElement>>,
    private val loadError: Ref.BooleanRef
) : (() -> Unit) {
    override fun invoke() {
        // Runs after each of the two loads, and acts only once both flags are set, so the assets
        // are applied exactly when the second load finishes.
        if (foldersLoaded.element && logosLoaded.element) {
            holder.applyLogoAssets(assets)

            if (loadError.element)
                holder.placeholders.onLoadFailed()
        }
    }
}
