/*
 * Draft deletion is offered for every design; the predicate always returns true.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Design

val DELETE_DRAFT: Design.() -> Boolean by lazy {
    { true }
}
