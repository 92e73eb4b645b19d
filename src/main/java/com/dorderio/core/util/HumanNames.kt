package com.dorderio.core.util

import java.util.Locale

/**
 * A constant's or key's name as words a person reads: underscores and dashes become spaces, the
 * text is lower case with a capital first letter ("USER_PROJECTS" gives "User projects",
 * "vector-image" gives "Vector image").
 */
fun String.humanize(): String =
    replace('_', ' ').replace('-', ' ').trim().lowercase(Locale.US)
        .replaceFirstChar { it.titlecase(Locale.US) }

/** A constant's or key's name as the analytics events report it: in lower case ("BRAND_KIT" gives "brand_kit") */
fun String.toAnalyticsValue(): String = lowercase(Locale.US)
