package extensions

/**
 * This text made fit for a file name: the characters file systems refuse (`/ \ : * ? " < > |` and
 * control characters) become "_", and leading dots and spaces go. Null when nothing usable is left.
 */
fun String.sanitizeFileName(): String? =
    replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trimStart('.', ' ').trimEnd().takeIf { it.isNotEmpty() }
