/*
 * Edit needs an unlocked design; unlock() runs only when isLocked is false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Design

val EDIT: Design.() -> Boolean by lazy { { !isLocked && unlock() } }
