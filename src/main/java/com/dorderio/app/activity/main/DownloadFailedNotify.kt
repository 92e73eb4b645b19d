package com.dorderio.app.activity.main

import c7.AsyncContext
import com.dorderio.app.utilities.ExportFormat

/**
 * A file of the editor that could not be written: its notification turns into a failure one
 * ([DownloadFailedNotification]).
 */
class DownloadFailedNotify(private val task: DownloadFileTask, private val receiver: AsyncContext) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        val format = task.format?.let { format -> ExportFormat.values().firstOrNull { it.name == format.name } } ?: ExportFormat.PDF
        DownloadFailedNotification(task.owner.activity, task.notificationId, task.nameWithExtension, format, task.project, task.export)(activity)
    }
}
