package com.dorderio.app.fragments.editor

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.ScreenFragment

/** The key of the screen's arguments in its saved state ([handleScreenResults]) */
private const val SCREEN_ARGUMENTS_KEY = "screen_arguments"

/**
 * Keeps the screen's arguments, as they are now (screens change them while they are shown), in
 * [outState], so that a screen made again from it starts from them ([handleScreenArguments]).
 */
fun Fragment.handleScreenResults(outState: Bundle) {
    arguments?.let { outState.putBundle(SCREEN_ARGUMENTS_KEY, Bundle(it)) }
}

/**
 * Takes the arguments the screen kept in [savedInstanceState] ([handleScreenResults]) into its
 * [arguments] (made when it has none), so that it goes on from where it was.
 */
fun Fragment.handleScreenArguments(arguments: Bundle?, savedInstanceState: Bundle?) {
    val saved = savedInstanceState?.getBundle(SCREEN_ARGUMENTS_KEY) ?: return
    (arguments ?: this.arguments ?: Bundle().also { this.arguments = it }).putAll(saved)
}

/** The screen became visible to the user ([ScreenFragment.onUserVisibilityChanged]) */
fun ScreenFragment.onUserVisible() = onUserVisibilityChanged(true)
