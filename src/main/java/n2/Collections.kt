package n2

/*
 * Kotlin standard library collection calls under their shortened names, for the callers that name
 * them so: each delegates to the stdlib function named in its KDoc.
 */

/** Calls on lists and iterables (kotlin.collections) */
object v_2 {
    /** [getOrNull]: the element at [index], null when out of bounds */
    @JvmStatic
    fun <T> P(list: List<T>, index: Int): T? = list.getOrNull(index)

    /** [first] of an iterable */
    @JvmStatic
    fun <T> L(iterable: Iterable<T>): T = iterable.first()

    /** [first] of a list */
    @JvmStatic
    fun <T> M(list: List<T>): T = list.first()

    /** [firstOrNull] of a list */
    @JvmStatic
    fun <T> m0(list: Iterable<T>): T? = list.firstOrNull()

    /** [toList] of an iterable */
    @JvmStatic
    fun <T> A0(iterable: Iterable<T>): List<T> = iterable.toList()

    /** [take]: the first [n] elements */
    @JvmStatic
    fun <T> r0(iterable: Iterable<T>, n: Int): List<T> = iterable.take(n)

    /** [drop]: all but the first [n] elements */
    @JvmStatic
    fun <T> I(iterable: Iterable<T>, n: Int): List<T> = iterable.drop(n)
}

/** Calls on mutable collections (kotlin.collections) */
object t_2 {
    /** [MutableCollection.removeAll]: removes every element of [elements]; true when any was removed */
    @JvmStatic
    fun <T> B(collection: MutableCollection<in T>, elements: Iterable<T>): Boolean = collection.removeAll(elements)
}

/** Calls on arrays (kotlin.collections) */
object k_2 {
    /** [firstOrNull] of an int array */
    @JvmStatic
    fun m0(array: IntArray): Int? = array.firstOrNull()
}

/** Calls on maps (kotlin.collections) */
object c0_2 {
    /** [emptyMap] */
    @JvmStatic
    fun <K, V> N(): Map<K, V> = emptyMap()
}

/** Calls on sets (kotlin.collections) */
object g0_2 {
    /** [plus]: the union of [set] and [elements], in that order */
    @JvmStatic
    fun <T> S(set: Set<T>, elements: Iterable<T>): Set<T> = set + elements
}

/** [sortedWith] for Java callers */
object CollectionsKt2 {
    /** The elements of [iterable] sorted by [comparator]; a stable sort */
    @JvmStatic
    fun <T> sortedWith(iterable: Iterable<T>, comparator: Comparator<in T>): List<T> = iterable.sortedWith(comparator)
}

/** [getValue] for Java callers */
object MapUtils {
    /** The value of [key] in [map]; throws NoSuchElementException when the key is missing */
    @JvmStatic
    fun <K, V> getValue(map: Map<K, V>, key: K): V = map.getValue(key)
}
