package screens

import android.content.SharedPreferences

/**
 * A picker whose elements aren't sorted into categories: it shows no category spinner (see
 * [com.dorderio.app.fragments.editor.ElementPicker.isCategoryPicker]).
 */
interface UncategorizedPicker

/**
 * Forgets the last search of a screen, kept in [preferences] under [key] (its prefix, such as
 * "prefsKeyLastSearchFor_<screen>_") followed by the name of the screen it is shown in
 * ([parentScreenName]).
 */
fun clearLastSearch(key: StringBuilder, parentScreenName: String?, preferences: SharedPreferences) {
    preferences.edit().remove(key.append(parentScreenName).toString()).apply()
}
