package com.dorderio.app.utilities

/** The longest error text a support ticket carries; longer texts keep their start. */
private const val MAX_ERROR_LENGTH = 2000

/**
 * This error text as a support ticket carries it: without blank lines or the spaces around each
 * line, and cut to its first [MAX_ERROR_LENGTH] characters.
 */
fun String.cleanErrorString(): String =
    lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("\n")
        .take(MAX_ERROR_LENGTH)

/** The error text [error] as a support ticket carries it; see [cleanErrorString]. */
fun formatError(error: String): String = error.cleanErrorString()
