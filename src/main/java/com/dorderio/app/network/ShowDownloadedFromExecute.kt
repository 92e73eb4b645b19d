/*
 * Forwards a finished download to OnDownload.showDownloaded, adding the receiver context and
 * taking the project, print order and page references from the given OnDownload.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.model.ProjectFolder as Folder

fun Context.showDownloadedFromExecute(downloadId: Long?, url: String, path: String, processedPaths: List<String>, requestId: String?,
        sharing: Boolean, onDownload: OnDownload, projectFolder: Folder?) =
    OnDownload.showDownloaded(
        this, downloadId, url, path, processedPaths,
        if (path in processedPaths) onDownload.project.title else null, requestId, sharing, onDownload.printOrderRef,
        onDownload.project, onDownload.pagesRef, projectFolder
    )
