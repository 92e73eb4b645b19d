package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity
import kotlin.math.roundToInt

/*
 * Page sizes in pixels, as the server renders designs and the editor measures pages (96 per inch;
 * see DesignEditorActivity.pixels).
 */

/** [value] in this unit ("px", "in", "cm", "mm", "pt"; pixels when null) as whole pixels. */
fun String?.toPixels(value: Float): Int = DesignEditorActivity.pixels(value.toDouble(), this ?: "px").roundToInt()
