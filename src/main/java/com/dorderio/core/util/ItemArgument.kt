package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The text this screen was given as its "item" argument (a file's URL, an id …); null when none */
fun Fragment.itemArg(): String? = arguments?.get("item")?.toString()
