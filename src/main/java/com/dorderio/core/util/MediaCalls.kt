package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.jetbrains.anko.AnkoAsyncContext
import java.io.File
import java.io.IOException
import java.io.InputStream

/*
 * Call forms of the file, media and permission helpers of HelpersKt.kt and PermissionsKt.kt, for
 * callers that use them as extensions, as plain functions or under other names.
 */

/** The id of this document within its provider, without the volume or type before the colon ([getDocumentPath]) */
val Uri.documentId: String
    get() = getDocumentPath(this)

/** [getDocumentPath] of this document */
@JvmName("documentPathOf")
fun Uri.getDocumentPath(): String = getDocumentPath(this)

/** [Intent.uri]: the data uri of [intent], or the stream it shares */
@JvmName("uriOf")
fun getUri(intent: Intent): Uri? = intent.uri

/** [Intent.uri]: the data uri of this intent, or the stream it shares */
@JvmName("uriOfIntent")
fun Intent.getUri(): Uri? = uri

/** [scanMediaFile] of [uri] in this context */
@JvmName("scanMediaFileIn")
fun Context.scanMediaFile(uri: Uri) = scanMediaFile(this, uri)

/** Copies the content behind this uri to [outputFile] ([copyUriToFile]) */
@Throws(IOException::class)
fun Uri.copyToFile(outputFile: File, context: Context, docFile: DocumentFile?) =
    copyUriToFile(this, outputFile, context, docFile)

/** [copyStreamToFile] of this stream */
@Throws(IOException::class)
@JvmName("copyStreamToFileFrom")
fun InputStream.copyStreamToFile(outputFile: File, uri: Uri, docFile: DocumentFile?, length: Long) =
    copyStreamToFile(this, outputFile, uri, docFile, length)

/** Whether [permission] is granted (granted at install time below API 23) */
fun Context.isPermissionGranted(permission: String): Boolean = !isPermissionDenied(permission)

/** Runs [action] on this activity's UI thread, unless the activity is finishing or destroyed */
infix fun Activity.runOnActivity(action: () -> Unit) {
    if (!isFinishing && !isDestroyed)
        runOnUiThread(action)
}

/** [doAsync] with [receiver] as the task's weakly held receiver */
fun <T> runAsync(receiver: T, task: AnkoAsyncContext<T>.() -> Unit) = receiver.doAsync(task)

/** The size in bytes of the resolved file, capped at [Int.MAX_VALUE]: 0 when its path is unknown or the file can't be read */
val MediaProvider.MediaInfo.fileSize: Int
    get() = if (path.isNotEmpty()) File(path).length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else 0
