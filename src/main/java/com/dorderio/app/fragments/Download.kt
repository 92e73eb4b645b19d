package com.dorderio.app.fragments

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.startNotificationService
import extensions.lifecycleActivity

/**
 * A download of pages of [project] that [fragment] asked for. Once it is known that the user may
 * download it ([DownloadResultHandler]), [startDownload] hands its intent to the download service.
 */
class Download(val fragment: ScreenFragment, val project: Project) {

    /** Starts the download service with [intent] (made by DownloadProjectService), from the screen's activity */
    fun startDownload(intent: Intent) {
        fragment.lifecycleActivity?.startNotificationService(intent)
    }
}
