/*
 * Decides after editing whether scheduled posts are affected before the page is unloaded.
 * Candidates are the given destinations, or, when that is null, cached brand-kit designs of this
 * project that are unpublished and have a schedule date after now. A candidate is kept when its
 * page was edited and that page's modifiedTime is later than the design's timestamp. If none
 * remain, the page is unloaded; otherwise ProjectScheduleComparisonActivity starts for a result
 * with the serialized project and kept designs.
 */
package com.dorderio.app.activity.main

import kotlin.collections.asIterable as toIterable
import com.dorderio.app.model.Cache
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.util.serialized as toTypedJson
import helpers.DesignListType
import com.dorderio.app.model.Design
import intents.ActivityStarter
import java.util.Date

internal class CheckAffectedScheduledPosts(private val outer: DesignEditorActivity) : (Set<Design>?) -> Unit {
  override fun invoke(destinations: Set<Design>?) {
    // Without a project there is nothing to compare, so the page is unloaded directly.
    if (outer.project != null) {
      // Taken once, so every schedule date is compared against the same instant.
      val now = Date()

      // Keeps the scheduled posts whose edited page changed after they were created
      (destinations?.toIterable()
          ?: Cache.brandKitBrands?.filter {
            it.projectId == outer.projectId && !it.isPublished && it.scheduleDates.any { it.after(now) }
          }
          )?.filter { design ->
        design.pageId in outer.editedDesignIds &&
            design.timestamp < outer.project!!.pages.firstOrNull { it.id == design.pageId }.let { it?.modifiedTime ?: 0L }
      }.let { screens ->
        if (screens.isNullOrEmpty()) {
          // For example, a design with timestamp 100 on a page modified at 150 is kept. If its
          // page is not in the project, the time falls back to 0 and the design is dropped. A null
          // or empty result unloads the page.
          outer.unloadPage()
        } else {
          // The result comes back under request code 9105.
          ActivityStarter.startActivityForResult(
              outer,
              ProjectScheduleComparisonActivity::class.java,
              9105,
              "argProject" to outer.project!!.toJson(),
              "item" to screens.toTypedJson(DesignListType())
          )
        }
      }

    } else
      outer.unloadPage()
  }
}
