package com.dorderio.core.util

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * An intent for the activity [T] carrying [params] as extras, made from this fragment's activity;
 * null while the fragment has none.
 */
inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent? =
    activity?.let { intents.createIntent(it, T::class.java, *params) }
