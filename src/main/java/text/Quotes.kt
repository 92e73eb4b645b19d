package text

import org.json.JSONArray
import org.json.JSONException

/**
 * This text without the [quote] characters around it, when it has them (as a script's result comes
 * back from a web view); other text is returned as it is. Text in double quotes is read as the JSON
 * string it is, so that its escaped characters (`\"`, `\n`, `\u00e9` …) come back as they were.
 */
fun String.unquoteIfNeeded(quote: Char): String {
    if (length < 2 || first() != quote || last() != quote)
        return this
    if (quote == '"')
        try {
            return JSONArray("[$this]").getString(0)
        } catch (e: JSONException) {
            // Not a JSON string after all: only the quotes are taken off.
        }
    return substring(1, length - 1)
}
