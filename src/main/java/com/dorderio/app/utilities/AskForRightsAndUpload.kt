/*
 * Clears any stored URL for the file's path, then starts the upload service with that path under
 * "item" and any extras.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.network.FileUploadService
import com.dorderio.core.util.startNotificationService
import common.remove
import org.jetbrains.anko.intentFor
import java.io.File

class AskForRightsAndUpload(
  private val activity: Activity,
  private val file: File,
  private val extras: Bundle?
) : () -> Unit {

  override fun invoke() {
    getPrefs().remove("prefsKeyUrlForPath_${file.path}")
    val intent = activity.intentFor<FileUploadService>(
      "item" to file.path
    )
    // Null extras are skipped.
    extras?.let { intent.putExtras(it) }
    activity.startNotificationService(intent)
  }
}
