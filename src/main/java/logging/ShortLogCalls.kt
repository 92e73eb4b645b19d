package logging

/*
 * The debug and info log calls under the one-letter names some callers use, with the text given
 * directly or built by a block.
 */

/** Logs [message] at debug level; see [logDebug]. */
fun d(message: String) = logDebug(message)

/** Logs the text [message] builds at debug level; see [logDebug]. */
inline fun d(message: () -> String) = logDebug(message())

/** Logs [message] at info level; see [logInfo]. */
fun i(message: String) = logInfo(message)

/** Logs the text [message] builds at info level; see [logInfo]. */
inline fun i(message: () -> String) = logInfo(message())
