package preload

import com.dorderio.app.fragments.Templates
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RecyclerItem
import com.squareup.picasso.Target

/**
 * The target that preloads the preview of [template] (at [position] of [recycler], [format] its
 * format) from [url] into the image cache under [cacheKey], while the rows from [basePosition] on
 * show previews of [width] × [height] tagged [tag]: the list's own preload target
 * ([Templates.PreloadTarget]), which caches the image and records the template's size.
 */
@Suppress("UNUSED_PARAMETER", "FunctionName")
fun PreloadTarget(
    url: String,
    item: RecyclerItem,
    position: Int,
    format: CachedAccount?,
    template: RecyclerItem,
    cacheKey: String,
    recycler: Templates,
    basePosition: Int,
    width: Int,
    height: Int,
    tag: String?
): Target = recycler.PreloadTarget(template, url, cacheKey)
