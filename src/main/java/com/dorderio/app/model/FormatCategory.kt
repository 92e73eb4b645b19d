package com.dorderio.app.model

/**
 * A group of standard sizes of the "standard_sizes" configuration (for example the "iso" paper
 * sizes), keyed by its id.
 */
class FormatCategory(
    val id: String,
    val name: String,
    /** The string resource naming the group ("formatstandardgroup" + id), or 0. */
    val nameRes: Int = 0,
    val formats: List<StandardFormat> = emptyList()
) {
    val title: String get() = name

    val titleResId: Int get() = nameRes

    val templates: List<StandardFormat> get() = formats
}
