package com.dorderio.app.utilities

import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import de.greenrobot.event.EventBus

/**
 * Where the designs an automation made are shown (see TemplateAutomation): a design opens in the
 * editor, a folder of designs in the user's designs.
 */
enum class DesignRedirect {
    /** The design with the id given opens in the editor. */
    OPEN_EDITOR,

    /** The folder "id:name" given opens in the user's designs. */
    OPEN_FOLDER;

    /**
     * Shows [id] from [context] (see the constants); [template], when given, is the design as
     * the app already holds it, which the editor starts from. [source] says what asked for it, for
     * analytics.
     */
    fun redirect(context: Context, id: String, source: String, template: Project? = null) {
        when (this) {
            OPEN_EDITOR -> {
                val intent = Intent(context, DesignEditorActivity::class.java).putExtra("argProjectId", id)
                template?.let { intent.putExtra("argProject", it.toJsonString()) }
                if (context !is Activity)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            OPEN_FOLDER -> {
                val folderId = id.substringBefore(':').toLongOrNull() ?: return
                EventBus.getDefault().post(DrawerItem.PROJECTS)
                Event("cmdRefreshProjects", screenArgument = folderId).send()
            }
        }
        Analytics.logEvent("Redirect", mapOf("target" to name, "source" to source))
    }

    /** Shows [id] from [context] once a download of it is done; see [redirect]. */
    fun open(context: Context, id: String) = redirect(context, id, "download")
}
