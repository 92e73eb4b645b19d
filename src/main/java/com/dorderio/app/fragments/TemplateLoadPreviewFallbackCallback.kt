/*
 * After the cache-only fallback attempt, loads the fallback url without the offline-only policy
 * and hands the outcome to TemplateLoadPreviewScaleCallback.
 */
package com.dorderio.app.fragments

internal class TemplateLoadPreviewFallbackCallback(
    val pickCallback: TemplateLoadPreviewPickCallback,
    val fallbackUrl: String?
) : (Templates.TemplateViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Templates.TemplateViewHolder, stop: Boolean) {
        if (stop) pickCallback.urlCallback.updateSizeAndPreloadRemainingThumbs(holder)
        else if (holder.boundPosition == pickCallback.urlCallback.loadPreview.position)
            holder.loadImage(
                fallbackUrl, holder.preview, pickCallback.urlCallback.tag, holder, pickCallback.urlCallback.modification,
                TemplateLoadPreviewScaleCallback(this)
            )
    }
}
