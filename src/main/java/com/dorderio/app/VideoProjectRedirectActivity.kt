/*
 * Resolves an incoming file path or URL to a stored video project and opens it, or creates a new
 * project from that path. openProjectForPath first loads every stored project from preferences.
 * For view or edit intents, or when there are no projects and video editing is not allowed, it
 * runs the nested execute search. Otherwise it hands the path to the add-to-video redirect.
 * Subclasses supply the mode flags and feed received URIs through handleUri, and the activity
 * finishes after each outcome.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import common.getObject
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.deleteProject
import com.dorderio.app.model.filePath
import com.dorderio.app.model.mainPart
import com.dorderio.app.model.parts
import com.dorderio.app.model.videoParts
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import java.io.File
import java.io.IOException
import logging.log
import com.dorderio.core.util.isUrl
import android.net.Uri.fromFile as uriOf

abstract class VideoProjectRedirectActivity : FileHandlerActivity() {

    companion object {
        const val DEFAULT_REDIRECT_FLAG = 0
    }

    fun openProjectForPath(path: String?, mimeType: String? = null, fileName: String? = null) {
        // Set by the progress callback and read by the completion callback, so the
        // dismiss-finishes behaviour applies only after a download or processing step has started.
        var heavyProcessing = false

        val prefs = getPrefs()
        // Project ids are listed under one key, and each project's JSON is stored under a per-id
        // key; a missing value, "{}", or a value that fails to parse is dropped, so allProjects
        // holds only deserialized projects.
        val allProjects = getObject(prefs, "prefsKeyVideoProjects", VideoProject.Companion.ProjectIdListTypeToken()).mapNotNull {
            try {
                val json = prefs.getString("prefsKeyVideoProjectForId_$it", null)

                if (json == null || json == "{}") null
                else json.deserializeWithDefaults(VideoProject.Companion.ProjectTypeToken())
            } catch (t: Throwable) {
                // A single unreadable entry is logged and skipped rather than aborting the whole
                // list.
                log(6, t)
                null
            }
        }

        // Looks for an existing project by its video file, then by the source paths of its parts, then by file name
        fun execute(path: String) {
            // The last path segment drives the three name-only fallbacks; for example
            // "/a/b/clip.mp4" gives "clip.mp4", and a path with no separator is used whole.
            val fileInfo = path.substringAfterLast(File.separatorChar)
            var part: VideoPart? = null

            // `part` is reassigned for every project tried, so it ends non-null only when a
            // part-based search matched. A part with no file path never matches.
            val p = allProjects.find { uriOf(it.getVideoFile(this)).path == path }
                ?: allProjects.find { pr ->
                    part = pr.mainPart?.takeIf { it.filePath == path }
                    part != null
                }
                ?: allProjects.find { pr ->
                    part = pr.videoParts.find { it.filePath == path }
                    part != null
                }
                ?: allProjects.find { it.getVideoFile(this).name == fileInfo }
                ?: allProjects.find { pr ->
                    part = pr.mainPart?.takeIf { it.filePath?.substringAfterLast(File.separatorChar) == fileInfo }
                    part != null
                }
                ?: allProjects.find { pr ->
                    part = pr.videoParts.find { it.filePath?.substringAfterLast(File.separatorChar) == fileInfo }
                    part != null
                }
            if (p != null) {
                // Opens the matched project, passing the matched part's index in parts as a
                // string, or null when the match came from the project's own video file.
                RedirectTarget.OPEN_VIDEO.go(this, p.id, part?.let { p.parts.indexOf(it).toString() })
                finish()
            } else
                VideoProject.create(
                    this, path, isSingleProjectMode(), isProjectSelectionEnabled(), { call ->
                        heavyProcessing = true
                        // The old dialog's dismiss listener is cleared before dismissing it so its
                        // handler does not fire; the progress text says downloading when a call is
                        // supplied and processing otherwise.
                        currentDialog?.setOnDismissListener(null)
                        dismissDialog()
                        showProgressDialogRes(
                            R.string.this_may_take_a_while,
                            if (call != null) R.string.downloading_file else R.string.processing
                        )
                        // Dismissing the progress dialog cancels the download call, if there is
                        // one.
                        currentDialog?.setOnDismissListener {
                            call?.cancel()
                        }
                    }
                ) { pr, e ->
                    if (heavyProcessing)
                        // Replaces the cancel listener, so dismissing the progress dialog now
                        // finishes the activity.
                        currentDialog?.setOnDismissListener { finish() }

                    if (pr != null)
                        Event("cmdAddVideoProject", pr).post3(0L)

                    // The result is acted on only while a dialog is still showing: an IOException
                    // means a missing file, any other error gives a generic message, and neither
                    // project nor error means cancelled. With no dialog showing, a newly created
                    // project is deleted instead of opened.
                    if (isDialogShowing())
                        if (pr != null)
                            RedirectTarget.OPEN_VIDEO.go(this, pr.id)
                        else if (e is IOException)
                            showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
                        else if (e != null)
                            showRequestProcessingError()
                        else
                            showContextToastRes(R.string.request_cancelled)
                    else
                        pr?.deleteProject(this)
                    finish()
                }
        }

        if (path != null) {
            // View and edit intents always search existing projects, as does the case where there
            // is nothing to add to and editing is off; every other intent goes to the add-to-video
            // chooser.
            if (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_EDIT || (allProjects.isEmpty() && !isVideoEditingAllowed()))
                execute(path)
            else {
                RedirectTarget.ADD_TO_VIDEO.redirectVideo(
                    this,
                    RedirectTarget.VideoRedirect(
                        path,
                        mimeType,
                        isSingleProjectMode(),
                        isProjectSelectionEnabled(),
                        isVideoEditingAllowed(),
                        allProjects.isEmpty()
                    )
                )
                finish()
            }
        } else {
            // A null path, including one coming from a null URI in handleUri, ends here.
            showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
            finish()
        }
    }

    override val layoutResId get() = R.layout.activity_container_no_toolbar

    abstract fun isSingleProjectMode(): Boolean
    abstract fun isProjectSelectionEnabled(): Boolean
    /**
     * Defaults to false; subclasses that allow editing override it.
     */
    open fun isVideoEditingAllowed(): Boolean = false

    fun handleUri(uri: Uri?, mimeType: String? = null) {
        // A URL string is passed whole so remote sources keep their scheme and host, while any
        // other URI contributes only its path component.
        openProjectForPath(uri?.takeIf { it.toString().isUrl() }?.toString() ?: uri?.path, mimeType)
    }
}
