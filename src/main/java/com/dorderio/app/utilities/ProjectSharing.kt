package com.dorderio.app.utilities

import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.Project

/**
 * The intent that shares this project's exported files [uris] (content URIs of the app's file
 * provider) of type [mimeType], with the project's name as the subject: straight to the app
 * [packageName] (to its activity [componentName] when one is given), or through the system's app
 * picker when no app is named. The receiving app may read the files.
 */
fun Project.createShareIntent(uris: List<Uri>, packageName: String?, mimeType: String, componentName: String? = null): Intent {
    val share = if (uris.size == 1)
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
    else
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

    share.type = mimeType
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    if (title.isNotEmpty())
        share.putExtra(Intent.EXTRA_SUBJECT, title)

    // The grant travels with the clip data too, which is what the receiving app is given on newer
    // versions
    if (uris.isNotEmpty())
        share.clipData = ClipData.newRawUri(title, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }

    // An empty package ("share_to_package" "") names no app either
    return when {
        !packageName.isNullOrEmpty() && componentName != null -> share.setComponent(ComponentName(packageName, componentName))
        !packageName.isNullOrEmpty() -> share.setPackage(packageName)
        else -> Intent.createChooser(share, title.ifEmpty { null })
    }
}

/** The intent that shares [project]'s files; see [Project.createShareIntent]. */
@JvmName("createShareIntentFor")
fun createShareIntent(project: Project, uris: List<Uri>, packageName: String?, mimeType: String, componentName: String? = null): Intent =
    project.createShareIntent(uris, packageName, mimeType, componentName)
