package ui

import androidx.fragment.app.Fragment

/** The string resource this screen was given for its main action's text ("argTextId"); 0 for none */
val Fragment.argTextId: Long
    get() = arguments?.getLong("argTextId", 0L) ?: 0L
