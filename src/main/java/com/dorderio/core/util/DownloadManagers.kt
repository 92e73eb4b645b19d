package com.dorderio.core.util

import android.app.DownloadManager
import android.content.Context

/** The system's download manager, which fetches the app's exported and converted files. */
val Context.downloadManager: DownloadManager
    get() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
