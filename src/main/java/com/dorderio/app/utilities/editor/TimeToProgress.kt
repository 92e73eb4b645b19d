/*
 * Converts milliseconds to seek bar progress, the rounded inverse of ProgressToTime.
 */
package com.dorderio.app.utilities.editor

import kotlin.math.pow
import kotlin.math.roundToInt

class TimeToProgress(private val msPlacesAccuracy: Int) : (Long) -> Int {

    override fun invoke(time: Long): Int = time.timeToProgress()

    private fun Long.timeToProgress(): Int {
        if (msPlacesAccuracy in 0..2)
            // Accuracy 2 divides by 10, so 1234 ms rounds to progress 123.
            return (this / 10.0.pow(3 - msPlacesAccuracy)).roundToInt()
        else
            return toInt()
    }
}
