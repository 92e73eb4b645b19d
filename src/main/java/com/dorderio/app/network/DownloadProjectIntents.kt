package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import com.dorderio.app.model.Project

// The intents of DownloadProjectService under the names and the form (the intent as first
// argument) some screens call them in.

/** The intent that downloads [pages] of [project] (all when null); see [DownloadProjectService.Companion.downloadIntent]. */
fun DownloadProjectService.Companion.createIntent(
    context: Context,
    project: Project,
    format: Format,
    quality: String,
    transparent: Boolean,
    pages: IntArray?
): Intent = downloadIntent(context, project, format, quality, transparent, pages)

/** [intent] made to share the download with [shareToPackage]; see [DownloadProjectService.Companion.putShareExtras]. */
fun DownloadProjectService.Companion.putShareExtras(intent: Intent, shareToPackage: String, showDelayedWhenSlow: Boolean): Intent =
    intent.putShareExtras(shareToPackage, showDelayedWhenSlow)
