/*
 * Adds two buttons to an alert: OK requests the external storage read and write permissions with
 * request code 0, and Cancel hands null to the callback.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import org.jetbrains.anko.AlertBuilder

private class AudioProviderFetchAudio1(private val activity: Activity, private val action: (AudioProvider.AudioFile?) -> Unit) : (AlertBuilder<*>) -> Unit {
  override fun invoke(builder: AlertBuilder<*>) {
    builder.positiveButton(android.R.string.ok) {
      activity.requestPermissions(0, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    builder.negativeButton(android.R.string.cancel) {
      action(null)
    }
  }
}
