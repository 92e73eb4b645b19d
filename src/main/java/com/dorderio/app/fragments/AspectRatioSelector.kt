/*
 * Maps a list item to its aspect ratio, or to null when the item isn't a TemplateInfo.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.RecyclerItem
import com.dorderio.app.model.TemplateInfo

object AspectRatioSelector : (RecyclerItem) -> Long? {
    override fun invoke(it: RecyclerItem): Long? = (it as? TemplateInfo)?.aspectRatio
}
