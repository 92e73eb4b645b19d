package ui

import androidx.fragment.app.Fragment
import fragment.CATEGORY_ARGUMENT

/** The key of the category of formats this page was given (fragment.setDefaultOrRecommended); null when none */
fun Fragment.restoreCategory(): String? = arguments?.getString(CATEGORY_ARGUMENT)
