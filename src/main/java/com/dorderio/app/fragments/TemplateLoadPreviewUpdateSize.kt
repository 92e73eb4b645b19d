/*
 * Runs when a preview load reports stop. It sizes an unsized template from its drawable. For the
 * first such load at or past the preload index, it queues low-priority, cache-only loads for every
 * later item. Nothing happens while the shared size cell is still null.
 */
package com.dorderio.app.fragments

import android.graphics.Point
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.nullIfEmpty
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import fragment.isScrollingIdle
import kotlin.jvm.internal.Ref
import logging.Logger2
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo
import preload.PreloadTarget

internal class TemplateLoadPreviewUpdateSize(
    val loadPreview: TemplateLoadPreview,
    val resizeDimensions: Ref.ObjectRef<Point?>,
    val tag: String?
) : (Templates.TemplateViewHolder) -> Unit {
    override fun invoke(holder: Templates.TemplateViewHolder) {
        resizeDimensions.element?.let { p ->
            Logger2.debug("Finished image load $tag")

            // Only items shown without a format and not yet sized take the drawable's intrinsic
            // width and height.
            if (loadPreview.format == null && loadPreview.item.size == null) {
                loadPreview.item.size = Size(holder.preview.drawable.intrinsicWidth, holder.preview.drawable.intrinsicHeight)

                if (loadPreview.position == holder.boundPosition) {
                    // Redraws the row with its new size and skips preloading for this call; a
                    // rebound holder falls through to preloading instead.
                    holder.recycler?.refreshItem(loadPreview.position)
                    return@let
                }
            }

            (holder.recycler as? Templates)?.let { recycler ->
                val basePosition = loadPreview.position
                val x = p.x
                val y = p.y
                // With no tag from nullIfEmpty, no preloading starts.
                val previewTag = recycler.imageTag.nullIfEmpty()?.plus("_PRELOAD_QUEUE")

                if (previewTag != null && basePosition >= recycler.minPreloadIndex(recycler.lastVisiblePosition())) {
                    // Only the first finished load starts preloading the remaining thumbnails
                    if (
                        !synchronized(recycler) {
                            // Check and set run under one lock on the recycler, so two loads
                            // finishing together cannot both start the loop.
                            if (recycler.hasStartedPreloadingThumbs)
                                true
                            else {
                                recycler.hasStartedPreloadingThumbs = true
                                false
                            }
                        }
                    ) recycler.items.drop(basePosition + 1).forEachIndexed { i, e ->
                        val setFormat = recycler.layoutFormat ?: (e as? TemplateInfo)?.let { t ->
                            recycler.allFormats.firstOrNull { it.numericId == t.formatId }
                        }

                        // i counts from the item after basePosition: with basePosition 4, i 0 is
                        // position 5.
                        val position = basePosition + i + 1

                        val url = if (recycler.hasRestrictedTemplate() && e is RestrictedTemplate) {
                            val restrictedItem = e
                            val pages = restrictedItem.pages
                            pages[
                                position - recycler.items.let { it.subList(0, position).count { it !is RestrictedTemplate } }
                            ].previewUrl(restrictedItem, setFormat, recycler.project)
                        } else
                            (e as? TemplateInfo)?.previewUrl(setFormat, recycler.project)

                        // Items that yield no url are skipped.
                        if (url != null) {
                            val preloadTarget = url.let { PreloadTarget(it, e, position, setFormat, e, it, recycler, basePosition, x, y, previewTag) }
                            // Picasso references targets only weakly, so the map keeps this one
                            // reachable; a later item with the same url replaces it.
                            recycler.preloadTargets.put(url, preloadTarget)
                            // Resized to the visible item's size, cache-only and tagged with
                            // previewTag so the group can be paused.
                            url.loadPath(Picasso.Priority.LOW).resize(x, y).centerInside().networkPolicy(NetworkPolicy.OFFLINE).tag(previewTag).into(preloadTarget)
                        }
                    }

                    // Loading resumes only when preloadOnIdle is set and both idle checks pass;
                    // otherwise it is paused.
                    if (!recycler.preloadOnIdle || !recycler.isScrollingIdle || recycler.recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE)
                        recycler.pauseImageLoad(true)
                    else
                        recycler.resumeImageLoad(true)
                }
            }
        }
    }
}
