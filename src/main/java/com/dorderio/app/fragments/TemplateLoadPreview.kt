/*
 * Starts the preview load for one template row and wires up the callbacks that retry it. A shared
 * Ref cell carries the size computed by TemplateLoadPreviewModification to
 * TemplateLoadPreviewUpdateSize, which runs when a load reports stop. The first request uses the
 * cache-only modification. TemplateLoadPreviewUrlCallback then drives the later network and
 * fallback attempts.
 */
package com.dorderio.app.fragments

import android.graphics.Point
import android.widget.ImageView
import kotlin.jvm.internal.Ref
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo

/**
 * Loads the preview image of [item] into the holder, started from [Templates.TemplateViewHolder.loadPreview].
 */
internal class TemplateLoadPreview(
    val holder: Templates.TemplateViewHolder,
    val format: CachedAccount?,
    val item: TemplateInfo,
    val position: Int,
    val restrictedItem: RestrictedTemplate?
) : () -> Unit {
    override fun invoke() {
        holder.preview.let {
            // Reset on every bind because failure callbacks switch it to CENTER_INSIDE, which a
            // recycled holder would otherwise keep.
            it.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        val project = holder.templates.project

        val isShowingPages = holder.templates.hasRestrictedTemplate()
        val imageTag = holder.templates.imageTag

        // Stays null until a request is modified; TemplateLoadPreviewUpdateSize does nothing while
        // it is null.
        val resizeDimensions = Ref.ObjectRef<Point?>().apply { element = null }
        val updateSizeAndPreloadRemainingThumbs = TemplateLoadPreviewUpdateSize(this, resizeDimensions, imageTag)
        val modification = TemplateLoadPreviewModification(resizeDimensions)
        val cacheModification = TemplateLoadPreviewCacheModification(modification)

        val url = if (isShowingPages && restrictedItem != null) {
            val pages = restrictedItem.pages
            // The page index is position minus the non-restricted items before it. With items [A,
            // B, R, R] and position 3, two are subtracted, giving pages[1]. The index must fall
            // inside pages.
            pages[position - holder.templates.let { it.items.subList(0, position).count { it !is RestrictedTemplate } }].previewUrl(
                restrictedItem,
                format,
                project
            )
        } else item.previewUrl(format, project)

        holder.loadImage(
            url,
            holder.preview, imageTag,
            holder,
            cacheModification,
            TemplateLoadPreviewUrlCallback(
                this,
                updateSizeAndPreloadRemainingThumbs,
                url,
                imageTag,
                modification,
                isShowingPages,
                project,
                cacheModification
            )
        )
    }
}
