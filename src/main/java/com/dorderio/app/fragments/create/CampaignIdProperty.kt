/*
 * Mutable property reference to Format's id, readable and writable on any Format.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Format
import kotlin.reflect.KMutableProperty1

internal val campaignIdProperty: KMutableProperty1<Format, Long> = Format::id
