package m

/** Kotlin's pair builder (kotlin.TuplesKt.to) under its shortened name */
object a_2 {
    /** [first] to [second], as a [Pair] */
    @JvmStatic
    fun <A, B> a(first: A, second: B): Pair<A, B> = first to second
}
