package ui

import androidx.fragment.app.Fragment
import fragment.removeIndex

/**
 * The result of the request this screen sent its activity out for (an unlock, request 1122) came
 * back: the index it was given for that request is forgotten ([removeIndex]), as the pages screens
 * do with the same result.
 */
fun Fragment.handleActivityResult() = removeIndex()
