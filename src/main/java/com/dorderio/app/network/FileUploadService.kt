/*
 * Resolves the file an intent refers to and uploads it with uploadFileToS3, showing fetch and
 * upload progress in a foreground notification. onHandleIntent passes the intent to
 * Intent.getFile, which hands its result to upload, whose onSuccess hides the notification and may
 * post an Event. Shared preferences link each local path to its uploaded url and each url back to
 * a path, so a file already uploaded is not sent again. Whenever cancelUpload returns true for the
 * notification key, the flow stops without calling further callbacks.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Event
import com.dorderio.app.network.notifyAction as postFailure
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import common.cacheDir as cacheFolderPath
import resources.getString as getAppString
import common.editor as getEditor
import resources.getString as getFormattedString
import common.getString
import common.put as putPref
import com.dorderio.core.util.doAsync as executeAsync
import logging.logDebug
import com.dorderio.core.util.isUrl
import java.io.File

/**
 * The default command names are passed unchanged to FileNotificationService; subclasses can
 * override uploadEnabled, tempFolder and processingText.
 */
open class FileUploadService(
        command: String? = null,
        progressCommand: String? = "cmdFileUploadProgress",
        uploadedCommand: String? = "cmdFileUploaded",
        failCommand: String? = "cmdFileUploadFail",
) : FileNotificationService(command, progressCommand, uploadedCommand, failCommand) {

    /**
     * Passed as the third argument of every uploadFileToS3 call.
     */
    open val uploadEnabled = true

    /**
     * Reads processingText, which is overridden below to the uploading string, so a subclass that
     * overrides processingText changes both values.
     */
    override val defaultStatus: String
        get() = super.processingText

    /**
     * Content read from the intent's data uri is copied here, under the cache directory.
     */
    open val tempFolder: File
        get() = File(cacheFolderPath, "temp_content_uri_folder")

    /**
     * Resolves the file referenced by this intent: a previously stored file for the item url, the item as a local
     * path, or the content of the intent's data uri copied into [tempFolder].
     */
    fun Intent.getFile(
            userPrefs: SharedPreferences = getPrefs(),
            callback: (file: File?) -> Unit
    ) {
        val item = getStringExtra("item")?.nullIfEmpty()
        // Only a url item is looked up, under the local path that upload stored for that url after
        // an earlier success. Any other item gives null.
        val itemFile = item.takeIf { it?.isUrl == true }?.let { File(userPrefs.getString("prefsKeyPdfFilePathForUrl_" + it)) }
        val uri = data

        // Precedence: stored file for a url item, then the item as an existing local path, then
        // the data uri. If none applies the callback gets null.
        if (itemFile?.exists() == true) {
            callback(itemFile)
        } else if ((item?.let(::File)?.takeIf { it.exists() }) != null) {
            callback(File(item))
        } else if (uri != null) {
            val path = uri.path
            // A null or empty uri path ends with callback(null) and no notification.
            if (path?.isNotEmpty() != true) return callback(null)
            // The item, else the uri path, is the notification key. The progress and completion
            // steps use the same key, so their builders replace start.
            val initialPath = item ?: path
            val name = path.let(::File).name

            val start = createNotificationBuilder(initialPath, getFormattedString(R.string.fetching_file_s, name), 0, indeterminate = true, foreground = true)
            this@FileUploadService.fileFrom(
                this,
                tempFolder,
                onProgress = { fileName ->
                    val filteredItem = item ?: path
                    createNotificationBuilder(filteredItem, getFormattedString(R.string.fetching_file_s, fileName), 0, indeterminate = true, foreground = true, onlyAlertOnce = true, replaceBuilderPre1 = start)
                }
            ) { file, placeholdersRemoved ->
                val filteredItem = item ?: path

                // If the copy was cancelled, the callback is never called and nothing is uploaded.
                if (!cancelUpload(filteredItem)) {
                    // Stores the second value from fileFrom under the uri path.
                    userPrefs.putPref("prefsKeyOriginalPathForPath_" + path, placeholdersRemoved)

                    callback(file)
                }
            }
        } else {
            callback(null)
        }
    }

    fun upload(
            intent: Intent,
            file: File?,
            path: String = file?.path ?: "",
            prefs: SharedPreferences = getPrefs(),
            name: String = file?.name ?: "",
            mimeType: String? = null,
            folder: String = "files",
            forceUpload: Boolean = false,
            onSuccess: (url: String) -> Unit
    ) {
        // Clears any earlier notification for this path before a new attempt.
        removeNotification(path)

        logDebug("About to upload $path")

        if (!cancelUpload(path)) {
            if (file?.exists() == true) {
                // An already uploaded path is reused unless the upload is forced
                if (forceUpload || !prefs.contains("prefsKeyUrlForPath_" + path)) {
                    val uploading = getFormattedString(R.string.uploading_s, name)
                    val start =
                        createNotificationBuilder(path, uploading, 0, indeterminate = true, foreground = true)
                    // Starting at -1 means the first report, even 0%, updates the notification.
                    var previousPercentage = -1

                    // The progress lambda returns !isPendingFor(path) to uploadFileToS3 on every
                    // report, whether or not the notification changed.
                    uploadFileToS3(
                        file,
                        folder,
                        uploadEnabled,
                        mimeType,
                        progress = { progress ->
                            val percentage = (progress * 100).toInt()
                            if (percentage != previousPercentage) {
                                // Redrawn only when the whole percentage changes. Progress 0.423
                                // and 0.427 both give 42, so the second report is skipped.
                                createNotificationBuilder(path, uploading, percentage, autoCancel = false, foreground = true, onlyAlertOnce = true, replaceBuilderPre1 = start)
                                previousPercentage = percentage
                            }

                            !isPendingFor(path)
                        }
                    ) { state, url, _, _ ->
                        when (state) {
                            FileUpload.COMPLETED -> {
                                if (!cancelUpload(path)) {
                                    val editor = prefs.getEditor()
                                    // The file name is stored for the url only when one of these
                                    // three values is set.
                                    if (statusPrefix != null || shareNotificationUri != null || cancelUri != null)
                                        editor.putString("prefsKeyNameForUrl_" + url, name)

                                    // The first path recorded for a url is kept; later uploads
                                    // returning the same url don't replace it.
                                    if (!prefs.contains("prefsKeyPdfFilePathForUrl_" + url))
                                        editor.putString("prefsKeyPdfFilePathForUrl_" + url, path)
                                    // This path-to-url entry lets later calls skip the upload
                                    // unless forceUpload is true.
                                    editor.putString("prefsKeyUrlForPath_" + path, url)
                                    // commit writes synchronously, so the entries are stored
                                    // before onSuccess runs.
                                    editor.commit()

                                    removeNotification(path)

                                    onSuccess(url)
                                }
                            }
                            // Other states, including any future ones, are ignored by the else
                            // branch.
                            FileUpload.FAILED -> postFailure(intent, path)
                            FileUpload.CANCELED -> cancelUpload(path)
                            else -> {}
                        }
                    }
                } else {
                    logDebug("Already uploaded")
                    // Returns the url saved by the earlier upload without contacting the server.
                    onSuccess(prefs.getString("prefsKeyUrlForPath_" + path))
                }
            } else {
                logDebug("File is missing")
                showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
                // This path reports failure with a null intent, unlike the upload failure above,
                // which passes the intent.
                postFailure(null, path)
            }
        }
    }

    override val processingText: String
        get() = getAppString(R.string.uploading)

    override fun onHandleIntent(intent: Intent) {
        intent.getFile { file ->
            upload(
                intent,
                file
            ) { url ->
                hideNotification(url, true)

                if (shareNotificationUri != null) {
                    // file!! holds because upload reaches onSuccess only inside its file-exists
                    // branch. The event carries the url and the file name.
                    executeAsync {
                        Event(
                            shareNotificationUri!!,
                            url,
                            stringExtra = file!!.name,
                            extras = intent.extras
                        ).post3(0L)
                    }
                }
            }
        }
    }
}
