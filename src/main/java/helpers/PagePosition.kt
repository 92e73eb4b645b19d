package helpers

import androidx.fragment.app.Fragment

/** The position of this screen among the pages of its pager (the "page" argument); 0 when it is no page */
val Fragment.pagePosition: Int
    get() = arguments?.getInt("page", 0)?.coerceAtLeast(0) ?: 0
