package com.dorderio.app.fragments

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import com.dorderio.app.model.VideoProject
import com.dorderio.core.fragment.ScreenFragment
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/*
 * What the handlers of the projects list (drops, folder lists, picked media) ask of it.
 */

/** The key the list's data is kept under now: that of the folder or search it shows */
fun UserProjects.currentDataKey(): String = dataKey

/** The folder the list shows now; 0 for the top of the projects */
fun UserProjects.currentFolderId(): Long = folderId

/** Closes the progress dialog the list shows, if any; true when one was shown ([dismissDialog]) */
fun UserProjects.dismissProgressDialog(): Boolean = dismissDialog()

/** Opens [project] where it is edited: the video editor ([openVideoEditor]) */
fun UserProjects.openProject(project: VideoProject) = openVideoEditor(project)

/** The permissions the user holds on company templates, by template id, as fetched (templatepermissions/me) */
private val templatePermissionsById = ConcurrentHashMap<Long, JSONObject>()

/** The permissions the user holds on company templates, by template id, once fetched; shared by the projects lists */
val UserProjects.templatePermissions: MutableMap<Long, JSONObject>
    get() = templatePermissionsById

/** Tells the user [messageRes] in a snackbar under the screen, its text in [color] when given ([ScreenFragment.showSnackbar]) */
fun ScreenFragment.showFeedback(@StringRes messageRes: Int, @ColorInt color: Int? = null) =
    showSnackbar(messageRes, textColor = color)

/** Shows the screen's progress dialog headed [headingRes] ("Downloading file") over [messageRes] ([ScreenFragment.updateProgressDialog]) */
fun ScreenFragment.showProgressDialog(@StringRes messageRes: Int, @StringRes headingRes: Int) =
    updateProgressDialog(msgRes = messageRes, headingRes = headingRes)
