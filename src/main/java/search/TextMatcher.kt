package search

/** How the app's searches match what the user types against a name, title or path */
object TextMatcher {
    /**
     * Whether [text] matches [query]: every word of the query occurs in the text, ignoring case
     * unless [caseSensitive]. An empty query matches everything; a null text only an empty query.
     */
    fun matches(text: String?, query: String, caseSensitive: Boolean): Boolean {
        val words = query.split(' ', '\t', '\n').filter { it.isNotEmpty() }
        if (words.isEmpty())
            return true
        text ?: return false
        return words.all { text.contains(it, ignoreCase = !caseSensitive) }
    }
}
