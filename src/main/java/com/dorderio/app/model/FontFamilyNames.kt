package com.dorderio.app.model

/** The family's name, as fonts are looked up by ([FontFamily.familyName]). */
val FontFamily.name: String
    get() = familyName

/** Whether the family was uploaded to a brand kit (it has a brand kit context) rather than coming from a catalog. */
val FontFamily.isUploaded: Boolean
    get() = hasContext()
