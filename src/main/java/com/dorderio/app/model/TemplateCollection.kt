package com.dorderio.app.model

import com.dorderio.flyers.R

/**
 * The template collections the home screen offers as cards. The ordinal is what screens pass as
 * "argTemplatesCollection", so the order must not change.
 */
enum class TemplateCollection(val titleRes: Int, val iconRes: Int, private val listed: Boolean) {
    ALL(R.string.all_templates, R.drawable.ic_collections_24dp, false),
    SOCIAL_MEDIA(R.string.social_media, R.drawable.create_social, true),
    PRINTABLES(R.string.printables, R.drawable.create_print, true),
    /** The collections of the user's business workspaces. */
    BUSINESS(R.string.business, R.drawable.ic_business_center_24dp, true),
    /** The designs automations create for the user. */
    AUTOMATED(R.string.automated, R.drawable.ic_collections_24dp, false),
    TOOLS(R.string.tools, R.drawable.ic_collections_24dp, true);

    /**
     * Whether the current workspace offers the collection. The app clears it for the collections a
     * workspace doesn't have (for example no automations).
     */
    var available: Boolean = true

    fun isAvailable() = available

    companion object {
        /** The collections shown as cards, in order. */
        fun visible(): List<TemplateCollection> = values().filter { it.listed && it.available }
    }
}
