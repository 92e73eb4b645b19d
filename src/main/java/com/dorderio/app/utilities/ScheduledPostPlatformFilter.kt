/*
 * True when none of a design's target apps is available, including designs with no targets.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Design

class ScheduledPostPlatformFilter : (Design) -> Boolean {
    companion object {
        val instance = ScheduledPostPlatformFilter()
    }

    override fun invoke(design: Design): Boolean = design.socialTargets.none { it.app.isAvailable() }
}
