package helpers

import androidx.fragment.app.Fragment

/** The key of the argument naming the product a purchase screen sells ("credits.1.1" …). */
const val ARG_PRODUCT = "argProduct"

/** The product this purchase fragment sells, from its arguments; null when none was given. */
val Fragment.productArgument: String?
    get() = arguments?.getString(ARG_PRODUCT)
