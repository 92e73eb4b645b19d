/*
 * Unlock is never offered: the predicate returns false for every design.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Design

val UNLOCK: Design.() -> Boolean by lazy { { false } }
