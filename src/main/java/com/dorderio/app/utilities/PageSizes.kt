package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity
import kotlin.math.roundToInt

/*
 * Page sizes in pixels, as the server renders designs and the editor measures pages (96 per inch;
 * see DesignEditorActivity.pixels).
 */

/** [value] in [unit] ("px", "in", "cm", "mm", "pt"; pixels when null) as whole pixels. */
fun toPixels(unit: String?, value: Float): Int = DesignEditorActivity.pixels(value.toDouble(), unit ?: "px").roundToInt()

/** [value] in this unit as whole pixels; see [toPixels]. */
fun String?.toPixels(value: Float): Int = toPixels(this, value)
