/*
 * Continues a download after the link check. On success it saves share options for the URL, starts
 * the file download and hides the progress notification; otherwise it shows a failure notification
 * naming the file.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getPrefs
import com.dorderio.flyers.R
import resources.getString as formatString
import common.put as putPref
import download.DownloadOptions
import kotlin.jvm.internal.Lambda

class DownloadAndOpenFileServiceHandleIntent1(
  val url: String,
  val name: String,
  val intent: Intent
) : Lambda<Unit>(2), (DownloadAndOpenFileService, Boolean)->Unit {
  override fun invoke(service: DownloadAndOpenFileService, it: Boolean) {
    if (it) {
      // The key includes the URL, so each URL has one entry and downloading the same URL again
      // overwrites the earlier options.
      getPrefs().putPref(
        "prefsKeyShareAfterDownload_$url",
        DownloadOptions(Project.fromUrl(url, name), null, null, Format.JPG, false, false)
      )

      with(service) {
        downloadFile(
          intent,
          url,
          name,
          url,
          "${core.getString(R.string.downloading_file)} ${core.getString(R.string.check_your_notifications_for_requested_download)}"
        )
        // The notification keyed by the URL is hidden once the download has been handed to
        // downloadFile.
        hideNotification(url)
      }
    } else {
      with(service) {
        showFailureNotification(
          intent,
          url,
          formatString(R.string.failed_to_download_s, name)
        )
      }
    }
  }
}
