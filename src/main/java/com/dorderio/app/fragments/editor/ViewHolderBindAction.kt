/*
 * Binds one page thumbnail in the page order list. Raw PDF projects render a small preview through
 * the activity, while other projects load an image URL; both routes end in one shared step that
 * may turn off caching and applies rounded corners. Once the image loads, the card loses its
 * loading background, or, for a page not yet in readyPageIds, the project is pinged for it.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Color
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.loadPageImage
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.flyers.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.imageUrl
import com.dorderio.app.model.shouldBypassCache
import helpers.loadPagePreview
import resources.color
import resources.dp
import f0.FragmentUtils
import extensions.lifecycleActivity

class ViewHolderBindAction(
  val holder: PageOrder.ViewHolder,
  val item: ProjectPage,
  val position: Int
) : () -> Unit {
    override fun invoke() {
      // Shared final step: when the project asks to bypass cache, Picasso neither reads nor writes
      // its disk or memory cache for this request.
      val onBindPageImage = { recycler: Recycler<*>, req: RequestCreator, previousImageUnchanged: Boolean ->
        if (holder.order.project.shouldBypassCache())
          req.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

        req.loadPageImage(item, recycler, corners = 12.dp, checkPdf = previousImageUnchanged)
      }

      holder.previewCard.setCardBackgroundColor(holder.order.color(R.color.image_loading_background))

      if (holder.order.project.isRawPdf) {
        holder.order.lifecycleActivity?.let {
          it.loadPagePreview(
            project = holder.order.project,
            pageIndex = position,
            pageImage = holder.pageImage,
            renderSize = RenderSize.SMALL,
            afterLoad = { req, checkPdf ->
              (holder.recycler as? PageOrder)?.let {
                // The image work is skipped if the fragment is no longer alive when afterLoad
                // runs.
                if (FragmentUtils.isFragmentAlive(it))
                  onBindPageImage(it, req, checkPdf)
              }
            }
          )
        }
      } else {
        // On bind, the check flag passed on is whether this page id is already in readyPageIds.
        holder.loadImage(
          uri = item.imageUrl("/344/"),
          target = holder.pageImage,
          viewHolder = holder,

          onBind = { req ->
            onBindPageImage(
              this,
              req,
              (this as PageOrder).readyPageIds.contains(item.pageId)
            )
          },
          onLoad = { previousImageUnchanged ->
            (recycler as? PageOrder)?.let { order ->
              when {
                // The holder may have been rebound to another row by now, so the background is
                // cleared only if its position still matches.
                previousImageUnchanged || order.readyPageIds.contains(this@ViewHolderBindAction.item.pageId) -> {
                  if (this.position == this@ViewHolderBindAction.position)
                    previewCard.setCardBackgroundColor(Color.TRANSPARENT)
                }
                // A page that is not ready yet is pinged with position + 1, so row 0 is sent as 1.
                this.position == this@ViewHolderBindAction.position -> {
                  val project = order.project
                  order.lifecycleActivity?.let {
                    project.pingAndNotify(it, this@ViewHolderBindAction.position + 1, item)
                  }
                }
              }
            }
          }
        )
      }
    }
}
