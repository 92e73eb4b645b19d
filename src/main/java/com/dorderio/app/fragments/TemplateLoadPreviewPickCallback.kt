/*
 * Handles the network attempt on the original url. If stop is true, it goes to the size and
 * preload step. Otherwise, if the row is still bound and the url contains a fallback prefix, the
 * fallback url is tried cache-only first. If neither applies, the bound row centers the error
 * image.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import config.AddressRules
import com.dorderio.app.model.RestrictedTemplate

internal class TemplateLoadPreviewPickCallback(
    val urlCallback: TemplateLoadPreviewUrlCallback
) : (Templates.TemplateViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Templates.TemplateViewHolder, stop: Boolean) {
        if (stop) urlCallback.updateSizeAndPreloadRemainingThumbs(holder)
        else {
            // The url uses one of the known prefixes, so retry with the fallback address
            if (
                holder.boundPosition == urlCallback.loadPreview.position &&
                AddressRules.prefixesForResourceFallbacks.values.any { urlCallback.url?.contains(it) == true }
            ) {
                val loadPreview = urlCallback.loadPreview
                val restrictedItem = loadPreview.restrictedItem
                // Same page indexing as TemplateLoadPreview; the extra true argument to previewUrl
                // yields the url used as fallbackUrl.
                val fallbackUrl = if (urlCallback.isShowingPages && restrictedItem != null) {
                    val position = loadPreview.position
                    restrictedItem.pages[
                        position - loadPreview.holder.templates.items.subList(0, position).count { it !is RestrictedTemplate }
                    ].previewUrl(restrictedItem, loadPreview.format, urlCallback.project, true)
                } else
                    loadPreview.item.previewUrl(loadPreview.format, urlCallback.project, true)

                holder.loadImage(
                    fallbackUrl, holder.preview, urlCallback.tag, holder, urlCallback.cacheModification,
                    TemplateLoadPreviewFallbackCallback(this, fallbackUrl)
                )
                // Returning keeps the CENTER_INSIDE change below from running while the fallback
                // load is pending.
                return
            }

            if (holder.boundPosition == urlCallback.loadPreview.position)
                holder.preview.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }
}
