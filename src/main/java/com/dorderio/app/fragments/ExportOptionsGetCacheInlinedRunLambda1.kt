/*
 * Finds apps that can receive a send intent for a set of formats and records them in shared
 * caches. It queries activities for ACTION_SEND, or ACTION_SEND_MULTIPLE when asked, with the
 * given MIME type, and drops this app's own package. Only apps whose appKey is not yet in
 * activityList are appended there and returned. Every matching app, new or already known, has the
 * formats added to its entry in exportOptions.appFormats.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.content.pm.ResolveInfo
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.network.Format

class ExportOptionsGetCacheInlinedRunLambda1(
  private val thisRun: FragmentActivity,
  private val ownPackageName: String,
  private val activityList: MutableList<ResolveInfo>,
  private val exportOptions: ExportOptions,
  private val contextualApps: List<ExportOptions.Item>,
  private val items: List<ExportOptions.Item>
) : Function3<Array<Format>, String, Boolean, List<ResolveInfo>> {
  /**
   * @return The new items added to the cache for this list of formats
   */
  fun findApps(
    formats: Array<Format>,
    mimeType: String = formats.first().mimeType,
    useSendMultiple: Boolean = false
  ): List<ResolveInfo> {
    // The default mimeType comes from formats.first(), so an empty formats array throws when no
    // type is passed.
    val intent = Intent(
        if (useSendMultiple) Intent.ACTION_SEND_MULTIPLE
        else Intent.ACTION_SEND
    ).setType(mimeType)

    val apps = thisRun.packageManager.queryIntentActivities(intent, 0)
        .filterNot { it.activityInfo.packageName == ownPackageName }

    // Apps are compared by appKey rather than by object, so the same activity returned by two
    // separate queries counts as already known.
    val newApps = apps.filter { new ->
      val key = exportOptions.appKey(thisRun, new)
      activityList.none { exportOptions.appKey(thisRun, it) == key }
    }
    activityList.addAll(newApps)

    // This loop covers all matched apps, not only new ones, so an app found for several format
    // groups gathers every group's formats in one list.
    apps.forEach {
      if (!exportOptions.appFormats.containsKey(exportOptions.appKey(thisRun, it)))
        exportOptions.appFormats[exportOptions.appKey(thisRun, it)] = ArrayList()
      exportOptions.appFormats[exportOptions.appKey(thisRun, it)]!!.addAll(formats)
    }

    return newApps
  }

  override fun invoke(
    formats: Array<Format>,
    mimeType: String,
    useSendMultiple: Boolean
  ): List<ResolveInfo> = findApps(formats, mimeType, useSendMultiple)
}
