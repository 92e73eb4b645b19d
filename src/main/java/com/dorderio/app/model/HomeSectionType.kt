package com.dorderio.app.model

/**
 * The kinds of row on the home screen, in the order they are built.
 */
enum class HomeSectionType {
    /** The "get started" carousel. */
    GET_STARTED,
    /** The template collections (social media, printables…). */
    COLLECTIONS,
    /** Templates of one collection, format or workspace. */
    TEMPLATES,
    /** Designs the workspace's automations are creating. */
    AUTOMATED,
    /** PDF, video and conversion tools. */
    TOOLS,
    /** The company's other apps. */
    APPS
}
