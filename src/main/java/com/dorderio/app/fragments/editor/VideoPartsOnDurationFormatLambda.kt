/*
 * Turns duration text into a number formatted for display, or null when unparseable.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.asNumber
import helpers.formatNumber as toDisplayString

internal object VideoPartsOnDurationFormatLambda : (String) -> String? {
  override fun invoke(it: String) = it.asNumber()?.toDisplayString()
}
