/*
 * Applies an edited duration: text that is not a number returns the must-not-be-empty string
 * resource, otherwise the part is updated, refreshed in the list, saved to the project, and null
 * returned.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.save
import com.dorderio.app.model.setDuration
import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.asNumber
import com.dorderio.flyers.R

internal class VideoPartsOnDurationSaveLambda(
  val parts: VideoParts,
  val part: VideoPart
) : (String) -> Int? {
  override fun invoke(value: String): Int? {
    val duration = value.asNumber()
    return if (duration == null) {
      R.string.must_not_be_empty
    } else {
      part.setDuration(duration)
      parts.refreshPart(part)
      part.save(parts.project)
      null
    }
  }
}
