package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder

/**
 * What holds the pages of placeholders to fill ([TemplatePlaceholderFiller]), such as their pager's
 * adapter: the placeholders of each page and the workspace the template is customized for.
 */
interface TextOverflowHost {
    /** The placeholders of the page keyed [dataKey] */
    fun placeholdersFor(dataKey: String): List<TemplatePlaceholder>

    /** The workspace the template is customized for, if any */
    fun workspaceForCustomization(): String?
}
