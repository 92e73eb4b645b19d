package search

/** What a search can find besides template collections: entries listed by their title */
object SearchIndex {

    /** A searchable entry: [title] is what is matched and shown, [key] what opens it */
    data class Entry(val key: String, val title: String) {
        override fun toString(): String = title
    }
}
