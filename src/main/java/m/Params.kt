package m

/** An event's parameter: this name with [value] (Kotlin's [to]) */
infix fun <B> String.param(value: B): Pair<String, B> = this to value
