package com.dorderio.app.model

/**
 * A standard paper or screen size the custom size form offers (for example "A4", 210 × 297 mm),
 * one entry of a group of the "standard_sizes" configuration:
 * `{"format": "a4", "name": "A4", "width": 210, "height": 297, "unit": "mm", "in_custom": true, "string_id": "a4"}`.
 */
class StandardFormat(
    /** The size's key. */
    val format: String,
    val title: String,
    /** The string resource naming the size ("formatstandardtype" + key), or 0. */
    val titleRes: Int = 0,
    val size: Size,
    val unit: String,
    /** Whether the size is offered among the custom sizes. */
    val inCustom: Boolean = false,
    /** The translated name's key on the server, if it has one. */
    val stringId: String? = null
) {
    val name: String get() = format

    /** The name to show: the translated one when the size has it. */
    val displayName: String? get() = stringId?.let { title }
}
