package com.dorderio.core.util

/**
 * [text], a name in camel case or with underscores ("myProjects", "BRAND_ASSETS"), as words in
 * title case ("My Projects", "Brand Assets"), as the analytics events name screens.
 */
fun fromCamelCaseToTitleCase(text: String): String =
    text.split(Regex("_|\\s+|(?<=[a-z0-9])(?=[A-Z])"))
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.titlecase() } }

/** The name of [value] in title case ("MY_PROJECTS" gives "My Projects"); see [fromCamelCaseToTitleCase]. */
fun enumTitle(value: Enum<*>): String = fromCamelCaseToTitleCase(value.name)
