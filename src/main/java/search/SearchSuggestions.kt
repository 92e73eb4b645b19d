package search

import androidx.annotation.ColorInt

/** The rows a search field offers under the text being typed, besides plain texts */
object SearchSuggestions {

    /**
     * A suggestion that does something of its own when chosen (search everywhere, open a company,
     * a campaign, a format …): [key] says which, [text] is what the row shows. [textColor] colours
     * the row's text when set; a row not [highlighted] shows no bold match of the query.
     */
    data class Item(
        val key: String?,
        val text: CharSequence,
        @ColorInt val textColor: Int? = null,
        val highlighted: Boolean = true
    ) {
        /** A suggestion whose text is coloured [color] */
        constructor(key: String?, text: CharSequence, @ColorInt color: Int?) : this(key, text, color, true)

        /** What the suggestion does when chosen; see [key] */
        val id: String?
            get() = key

        /** The row's text, which the suggestion list shows and submits */
        override fun toString(): String = text.toString()
    }
}
