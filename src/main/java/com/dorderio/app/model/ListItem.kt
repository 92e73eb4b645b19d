package com.dorderio.app.model

/**
 * An entry of the design lists: a design ([Project]), a video project, or an ad placed among them.
 * An ad placeholder is an empty design carrying the ad and its position.
 */
interface ListItem {
    val title: String

    /** The folder the entry is in, 0 at the top level. */
    var folderId: Long
        get() = 0L
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /** The ad this entry stands for, or null for a real entry. */
    var cache: AdItem?
        get() = null
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /** The list position of the ad this entry stands for. */
    var cachedIndex: Int?
        get() = null
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /** The entry's place in a manually ordered list. */
    var position: Long
        get() = 0L
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /** A drawable shown instead of the preview, or null. */
    val icon: Int?
        get() = null

    val adItem: AdItem?
        get() = cache

    var adContent: AdItem?
        get() = adItem
        set(value) { cache = value }

    var adIndex: Int?
        get() = cachedIndex
        set(value) { cachedIndex = value }
}
