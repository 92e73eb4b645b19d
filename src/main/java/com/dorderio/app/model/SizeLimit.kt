package com.dorderio.app.model

/**
 * The smallest and largest custom size allowed in one unit, from the "limits" of the standard
 * sizes configuration: `{"mm": {"min_width": 10, "max_width": 5000, "min_height": 10, "max_height": 5000}}`.
 * The unit list on the custom size form is built from these, in this order.
 */
class SizeLimit(
    /** The unit: "px", "in", "mm" or "cm". */
    val format: String,
    val minWidth: Double,
    val maxWidth: Double,
    val minHeight: Double,
    val maxHeight: Double
) {
    val name: String get() = format
}
