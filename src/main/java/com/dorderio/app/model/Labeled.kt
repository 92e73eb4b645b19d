package com.dorderio.app.model

import com.dorderio.core.util.normalized

/**
 * Something with a constant-style name (such as an enum constant "BRAND_KIT") and a label made
 * from it for logs and analytics ("Brand Kit").
 */
interface Labeled {
    val name: String

    val label: String
        get() = name.normalized()
}
