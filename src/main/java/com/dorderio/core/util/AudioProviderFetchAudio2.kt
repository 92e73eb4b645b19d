/*
 * Runs in the background, resolves the URI carried by an Intent into an AudioFile, and delivers
 * the result on the UI thread. The activity and the progress dialog are held only weakly. If the
 * activity is gone, the work ends without a callback, and the result is delivered only while the
 * progress dialog is still showing. Errors are logged and reported to the callback as null.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.util.Log
import logging.Logger2 as Logger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.flyers.R
import java.lang.ref.WeakReference
import com.dorderio.core.util.alert as createAlertBuilder
import com.dorderio.core.util.showWithContentDescriptions as showDialog

private class AudioProviderFetchAudio2(
  private val data: Intent?,
  private val forceRealPath: Boolean,
  private val progressRef: WeakReference<Dialog>,
  private val action: (AudioProvider.AudioFile?) -> Unit
) : (AnkoAsyncContext<Activity>) -> Unit {
  override fun invoke(ctx: AnkoAsyncContext<Activity>) {
    var error: Throwable? = null

    try {
      val audioFile = data?.run {
        // If the activity has been collected, invoke returns at once and action is never called. A
        // null Intent gives a null result.
        AudioProvider.resolveAudio(uri!!, ctx.weakRef.get() ?: return, forceRealPath)
      }

      // This is set only when import failed and read permission is not granted.
      val noAccess = audioFile == null &&
        !(ctx.weakRef.get() ?: return).isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)

      audioFile?.let { ctx.weakRef.get()?.scanMediaFile(it.uri) }

      // When the dialog is already dismissed or collected, the result is dropped and action is not
      // called.
      progressRef.get()?.takeIf { it.isShowing }?.let {
        ctx.uiThread { activity ->
          progressRef.get()?.dismissSafely()

          if (!noAccess) {
            action(audioFile)
          } else {
            // On OK the user is asked for read permission and the callback is not called here.
            // Cancel passes the null result on.
            activity.createAlertBuilder(R.string.audio_requires_storage_permission) {
              positiveButton(android.R.string.ok) {
                activity.requestPermissions(0, Manifest.permission.READ_EXTERNAL_STORAGE)
              }

              negativeButton(android.R.string.cancel) { action(audioFile) }
            }.showDialog()
          }
        }
      }
    } catch (t: Throwable) {
      error = t
      Logger.log(Log.ERROR, t)
    }

    // Any failure dismisses the dialog and reports null, but again only while the dialog is still
    // showing.
    if (error != null) {
      progressRef.get()?.takeIf { it.isShowing }?.let {
        ctx.uiThread {
          progressRef.get()?.dismissSafely()

          action(null)
        }
      }
    }
  }
}
