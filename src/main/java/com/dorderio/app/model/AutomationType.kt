package com.dorderio.app.model

/**
 * What an automation creates designs from, and so what its progress and success refer to.
 */
enum class AutomationType {
    /** A template: one design is created from it. */
    TEMPLATE,
    /** A collection: designs are created in a folder. */
    COLLECTION,
    /** A workspace: templates are propagated to its member companies. */
    WORKSPACE
}
