@file:JvmName("ArrayUtilsKt")

package n2

/*
 * Kotlin standard library array calls for Java callers; each delegates to the stdlib function of
 * the same name.
 */

/** The only element of [array]; throws when it is empty or has more than one */
fun <T> single(array: Array<out T>): T = array.single()

/** The first element of [array]; throws when it is empty */
fun <T> first(array: Array<out T>): T = array.first()

/** The last element of [array]; throws when it is empty */
fun <T> last(array: Array<out T>): T = array.last()

/** [array] as a lazy sequence */
fun <T> asSequence(array: Array<out T>): Sequence<T> = array.asSequence()

/** The first element of [array], or null when it is empty */
fun <T> firstElement(array: Array<out T>): T? = array.firstOrNull()
