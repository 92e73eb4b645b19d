/*
 * Last step of the chain, after the network load of the fallback url. If stop is true, both urls
 * are passed to reportCloudFrontFallback before the size and preload step. Otherwise the bound row
 * centers the error image.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import com.dorderio.app.network.reportCloudFrontFallback

internal class TemplateLoadPreviewScaleCallback(
    val fallbackCallback: TemplateLoadPreviewFallbackCallback
) : (Templates.TemplateViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Templates.TemplateViewHolder, stop: Boolean) {
        if (stop) {
            fallbackCallback.pickCallback.urlCallback.url.let {
                if (it != null && fallbackCallback.fallbackUrl != null)
                    reportCloudFrontFallback(holder.recycler?.hostActivity, it, fallbackCallback.fallbackUrl)
            }
            fallbackCallback.pickCallback.urlCallback.updateSizeAndPreloadRemainingThumbs(holder)
        } else if (holder.boundPosition == fallbackCallback.pickCallback.urlCallback.loadPreview.position)
            holder.preview.scaleType = ImageView.ScaleType.CENTER_INSIDE
    }
}
