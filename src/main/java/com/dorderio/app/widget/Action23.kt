/*
 * Metadata editing is offered for every design, returning true unconditionally.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Design

val EDIT_METADATA: Design.() -> Boolean by lazy {
    { true }
}
