/*
 * First callback of the chain, for the cache-only load of the original url. If stop is true, it
 * goes to the size and preload step. Otherwise, if the row is still bound, the same url is
 * reloaded without the offline-only policy and the outcome goes to
 * TemplateLoadPreviewPickCallback.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal class TemplateLoadPreviewUrlCallback(
    val loadPreview: TemplateLoadPreview,
    val updateSizeAndPreloadRemainingThumbs: TemplateLoadPreviewUpdateSize,
    val url: String?,
    val tag: String?,
    val modification: (Recycler<*>, RequestCreator) -> Unit,
    val isShowingPages: Boolean,
    val project: Project?,
    val cacheModification: (Recycler<*>, RequestCreator) -> Unit
) : (Templates.TemplateViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Templates.TemplateViewHolder, stop: Boolean) {
        if (stop) updateSizeAndPreloadRemainingThumbs(holder)
        else if (holder.boundPosition == loadPreview.position) {
            holder.loadImage(
                url, holder.preview, tag, holder, modification,
                TemplateLoadPreviewPickCallback(this)
            )
        }
    }
}
