package n2

/*
 * Kotlin standard library collection calls under their shortened names, for the callers that name
 * them so: each delegates to the stdlib function named in its KDoc.
 */

/** Calls on arrays (kotlin.collections) */
object k_2 {
    /** [firstOrNull] of an int array */
    @JvmStatic
    fun m0(array: IntArray): Int? = array.firstOrNull()
}
