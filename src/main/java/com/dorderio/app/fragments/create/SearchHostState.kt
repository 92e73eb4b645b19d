package com.dorderio.app.fragments.create

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.dorderio.app.model.CachedAccount
import com.dorderio.core.util.Search

/** The text in the search field of this activity ([Search.queryText]) */
val Search.searchQuery: String
    get() = queryText

/** Whether the soft keyboard is shown over this screen now */
fun Fragment.isKeyboardOpen(): Boolean {
    val view = view ?: return false
    return ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
}

/** The kind of the layout format: the section it is listed in ([CachedAccount.category]) */
val CachedAccount.type: String?
    get() = category
