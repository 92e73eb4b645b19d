package com.dorderio.app.fragments

import models.RecyclerItem
import models.TemplateInfo

object AspectRatioSelector : (RecyclerItem) -> Long? {
    /**
     * Items that are not TemplateInfo map to null.
     */
    override fun invoke(it: RecyclerItem): Long? = (it as? TemplateInfo)?.aspectRatio
}
