package com.dorderio.app.model

/**
 * Which placeholders a placeholder screen lists; the ordinal is what screens pass as
 * "argElementType".
 */
enum class TemplatePlaceholdersGroupType {
    TEXT,
    COLOR,
    IMAGE,
    LOGO
}
