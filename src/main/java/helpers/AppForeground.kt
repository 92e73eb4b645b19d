package helpers

/** True while one of the app's activities is started: the app is in the foreground ([startedCount]). */
fun isInForeground(): Boolean = startedCount() > 0
