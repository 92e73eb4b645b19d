package com.dorderio.app.model

/**
 * The kinds of placeholder a template asks the user to fill before a design is made from it. The
 * ordinal doubles as the placeholder list's view type.
 */
enum class TemplateAssetType {
    /** A heading between groups of placeholders, with nothing to fill. */
    SECTION,
    TEXT,
    COLOR,
    IMAGE,
    LOGO,
    ICON
}
