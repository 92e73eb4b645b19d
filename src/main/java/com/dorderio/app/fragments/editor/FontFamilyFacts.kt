package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily

/** Whether the family comes from a brand kit (it has a context); see [FontFamily.hasContext]. */
val FontFamily.hasContext: Boolean
    get() = hasContext()

/** Whether the family was uploaded to a brand kit, rather than being a stock font */
val FontFamily.isUploaded: Boolean
    get() = hasContext()

/** The family's name ([FontFamily.familyName]) */
val FontFamily.name: String
    get() = familyName
