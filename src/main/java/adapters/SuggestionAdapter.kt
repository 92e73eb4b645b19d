package adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import java.util.Locale

/**
 * The suggestions shown under a search field for the text [query]: [items] (shown by their text),
 * with the part that matches the query in bold; when [sortable], those starting with the query
 * come first. The suggestions were made for the query already, so the field's own filtering keeps
 * them all.
 */
class SuggestionAdapter(
    context: Context,
    private val query: String,
    items: List<Any>,
    sortable: Boolean
) : ArrayAdapter<Any>(context, android.R.layout.simple_dropdown_item_1line, ordered(items, query, sortable)) {

    constructor(context: Context, query: String, items: Array<out Any>, sortable: Boolean) :
        this(context, query, items.asList(), sortable)

    private val all = ordered(items, query, sortable)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view as? TextView ?: view.findViewById(android.R.id.text1)
        textView?.text = highlighted(getItem(position)?.toString().orEmpty())
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            values = all
            count = all.size
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?): CharSequence = resultValue?.toString().orEmpty()
    }

    /** [text] with the first part matching [query] in bold */
    private fun highlighted(text: String): CharSequence {
        val start = if (query.isEmpty()) -1 else text.indexOf(query, ignoreCase = true)
        if (start < 0)
            return text
        return SpannableString(text).apply {
            setSpan(StyleSpan(Typeface.BOLD), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        /** Matches texts against a search query ([matches]) */
        @JvmField
        val matcher = Matcher

        /** Whether [text] matches [query] ([Matcher.matches]) */
        @JvmStatic
        fun matches(text: String, query: String, wholeWords: Boolean): Boolean = matcher.matches(text, query, wholeWords)

        private fun ordered(items: List<Any>, query: String, sortable: Boolean): List<Any> =
            if (!sortable || query.isEmpty()) items
            else items.sortedBy { !it.toString().startsWith(query, ignoreCase = true) }
    }

    /** How a text matches a search query */
    object Matcher {
        /**
         * Whether [text] holds every word of [query], ignoring case: as the start of one of its
         * words when [wholeWords] is false, else as one of its words.
         */
        fun matches(text: String, query: String, wholeWords: Boolean): Boolean {
            val words = text.lowercase(Locale.getDefault()).split(Regex("\\W+")).filter { it.isNotEmpty() }
            return query.lowercase(Locale.getDefault()).split(Regex("\\s+")).filter { it.isNotEmpty() }.all { part ->
                words.any { if (wholeWords) it == part else it.startsWith(part) } ||
                    !wholeWords && text.contains(part, ignoreCase = true)
            }
        }
    }
}
