package fragment

import androidx.fragment.app.Fragment
import extensions.args

/** The argument a formats page is given the key of its category (section) of formats under */
const val CATEGORY_ARGUMENT = "argCategoryKey"

/**
 * Gives this formats page the category it shows, by its [key] ("CUSTOM_FORMATS",
 * "PRINTABLE_FORMATS" or a section's key): the one chosen by default or recommended to the user.
 */
fun Fragment.setDefaultOrRecommended(key: String) {
    args.putString(CATEGORY_ARGUMENT, key)
}
