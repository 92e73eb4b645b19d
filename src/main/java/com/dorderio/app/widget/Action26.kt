/*
 * Like EDIT_METADATA, metadata modification is allowed for every design unconditionally.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Design

val MODIFY_METADATA: Design.() -> Boolean by lazy {
    { true }
}
