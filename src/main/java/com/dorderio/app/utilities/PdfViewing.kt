package com.dorderio.app.utilities

import android.app.Activity
import analytics.Analytics
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Project
import com.dorderio.core.util.serialized
import org.jetbrains.anko.intentFor

/**
 * Opens the PDF design [project] in the viewer. [source] names the screen it is opened from, for
 * the analytics.
 */
fun Activity.showPdfPage(project: Project, source: String) {
    Analytics.logEvent("PDF viewer", mapOf("source" to source))
    startActivity(intentFor<ViewerActivity>("argProject" to project.serialized()))
}
