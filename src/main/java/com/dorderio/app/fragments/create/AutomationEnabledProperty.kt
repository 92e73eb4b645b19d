/*
 * Exposes Format's automation flag as a read-only property reference.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Format
import kotlin.reflect.KProperty1

internal val automationEnabledProperty: KProperty1<Format, Boolean> = Format::isAutomationEnabled
