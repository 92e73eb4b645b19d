package com.dorderio.app.widget

import u.Design

/**
 * Always true for every Design; no state is consulted.
 */
val EDIT_METADATA: Design.() -> Boolean by lazy {
    { true }
}
