/*
 * Converts seek bar progress to milliseconds, with msPlacesAccuracy choosing the size of one
 * progress step.
 */
package com.dorderio.app.utilities.editor

class ProgressToTime(private val msPlacesAccuracy: Int) : (Int) -> Long {

    override fun invoke(progress: Int): Long = progress.progressToTime()

    fun Int.progressToTime(): Long {
        // At accuracy 1, progress 25 becomes 2500 ms. Any accuracy outside 0..2 returns the
        // progress unchanged as milliseconds.
        if (msPlacesAccuracy in 0..2) {
            return toLong() * when (msPlacesAccuracy) {
                0 -> 1000L
                1 -> 100L
                2 -> 10L
                else -> throw IllegalStateException("Impossible state")
            }
        } else {
            return toLong()
        }
    }
}
