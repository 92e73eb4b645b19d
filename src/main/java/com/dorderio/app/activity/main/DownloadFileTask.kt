/*
 * Saves a base64 data URL as a file on a background thread. It derives the MIME type and name,
 * picks a temporary share folder or the public downloads folder, finds a free file name and writes
 * the decoded bytes. UI-thread callbacks show progress, then completion or failure. The name and
 * file holders let those callbacks read the final values.
 */
package com.dorderio.app.activity.main

import android.os.Environment
import common.getPublicDirectory
import common.cacheDir as tempDir
import c7.AsyncContext
import c7.uiThread
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.decodeBase64 as base64Decode
import logging.Logger2
import kotlin.jvm.internal.Ref
import config.AddressRules
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

class DownloadFileTask(
    val owner: DesignEditorActivity.JavaScriptInterface,
    private val dataUrl: String,
    val nameWithExtension: Ref.ObjectRef<String>,
    private val nonEmptyName: String,
    val shareToPackage: String?,
    val notificationId: Int,
    val project: Project,
    val format: Format?,
    val export: DesignEditorActivity.PendingExport
) : (AsyncContext) -> Unit {

    override fun invoke(receiver: AsyncContext) {
        try {
            // E.g. data:image/png;base64,… yields the MIME type image/png.
            val mimeType = dataUrl.substringBefore(';').substringAfter("data:")

            // A name without a dot gets the first extension mapped to this MIME type, e.g. flyer
            // may become flyer.png; with no match the name stays as given.
            nameWithExtension.element = if ('.' in nonEmptyName) nonEmptyName else AddressRules.mimeTypesByExtension.entries.find { it.value == mimeType }?.let { (extension, _) ->
                "$nonEmptyName.$extension"
            } ?: nonEmptyName

            // Any target package counts as sharing, but only other packages get the temp folder
            // and prefix.
            val noAccess = shareToPackage != null
            // Files shared with other apps get a temporary prefix
            val namePrefix = if (noAccess && shareToPackage != App.THIS.appPackageName()) "temp_" else ""

            val dir: File

            if (noAccess && shareToPackage != App.THIS.appPackageName()) {
                // An existing temp file with the same name is deleted first, so repeated shares
                // keep the same name.
                dir = File(tempDir, if (mimeType.startsWith("video")) "shared_videos" else "shared_images")
                dir.mkdirs()
                File(dir, "$namePrefix${nameWithExtension.element}").let { f ->
                    if (f.exists())
                        f.delete()
                }
            } else {
                // Without a live activity the task ends here, with neither a done nor a failure
                // callback.
                val activity = receiver.activityRef.get() ?: return
                dir = getPublicDirectory(activity, Environment.DIRECTORY_DOWNLOADS)
            }

            val file = Ref.ObjectRef<File>()
            file.element = File(dir, namePrefix + nameWithExtension.element)

            val namePart = file.element.nameWithoutExtension
            val extension = file.element.extension
            var suffix = 0

            // Append a numeric suffix until the file name is free
            while (file.element.exists())
                // E.g. if report.pdf exists, report_1.pdf is tried next, then report_2.pdf; a name
                // without an extension gets no dot.
                file.element = File(dir, "${namePart}_${++suffix}" + if (extension.isNotEmpty()) ".$extension" else "")

            // The notification is posted before decoding so progress shows while the file is
            // written.
            receiver.uiThread(DownloadFileNotify(this))

            // If the base64 marker is missing, the whole URL is passed to the decoder.
            val base64 = dataUrl.substringAfter(";base64,")

            FileOutputStream(file.element).use {
                ByteArrayInputStream(base64Decode(base64)).use { input ->
                    input.copyTo(it)
                }
            }

            receiver.uiThread(DownloadFileDone(namePrefix, file, mimeType, noAccess, extension, this, receiver))
        } catch (e: Throwable) {
            Logger2.log(6, e)

            // Any failure, including decode or write errors, goes to the failure notification
            // instead of the done callback.
            receiver.uiThread(DownloadFailedNotify(this, receiver))
        }
    }
}
