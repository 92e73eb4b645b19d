package core

/**
 * This text in the form searched in: the multiplication sign of sizes written as "x" (so
 * "8.5 × 11 in" is found as "8.5 x 11"), runs of white space as one space, without the spaces at
 * its ends.
 */
fun String.resources(): String =
    replace('×', 'x').replace(Regex("\\s+"), " ").trim()
