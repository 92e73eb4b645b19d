package helpers

/**
 * The activities of the app started and not yet stopped, as a call: the app is in the foreground
 * while there is one. See [startedCount].
 */
fun startedCount(): Int = startedCount
