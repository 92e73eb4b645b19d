package com.dorderio.app.fragments.create

import androidx.recyclerview.widget.GridLayoutManager
import com.dorderio.app.model.TemplateAssetType

/**
 * The spans of the placeholders' grid: a section title takes the whole row, a placeholder one
 * column.
 */
class PlaceholderSpanLookup(private val filler: TemplatePlaceholderFiller) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val item = filler.items.getOrNull(filler.getItemPosition(position))
        return if (item == null || item.asset.type == TemplateAssetType.SECTION) filler.spanCount else 1
    }
}
