/*
 * Intent configurer for an export. It writes the shrink and split flags together when either is
 * true, and a zip flag only when true. It adds share extras only when a target package is given.
 */
package com.dorderio.app.fragments

import android.content.Intent
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.putShareExtras

class ExportOptionsDownload11(
  private val split: Boolean,
  private val shrink: Boolean,
  private val zip: Boolean,
  private val shareToPackage: String?
) : Function1<Intent, Unit> {
  override fun invoke(intent: Intent) {
    if (split || shrink)
      intent.putExtra("shrink", shrink).putExtra("split", split)
    if (zip)
      intent.putExtra("zip", true)
    if (shareToPackage != null)
      DownloadProjectService.putShareExtras(intent, shareToPackage, false)
  }
}
