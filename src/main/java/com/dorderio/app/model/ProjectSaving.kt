package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.toRequestBody
import config.ConfigLoader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps [project] as the app's copy of the design: it replaces the design in every cached list and
 * tells the screens that show it ([updateProjectInCaches]). With [skipPageOrder] the page order
 * screen, which saves it itself, isn't told.
 */
fun Context?.saveLocalProject(project: Project, skipPageOrder: Boolean = false) {
    val context = this ?: return
    updateProjectInCaches(context, project, skipPageOrder)
}

/**
 * Sends [project] to the server: its name, and with [withPages] the order of its pages (their ids).
 * [business] sends it to the business projects API ("business/projects/{id}"), else to the active
 * company's designs. [callback] hears whether the server took it.
 */
fun saveRemoteProject(context: Context?, project: Project, withPages: Boolean, business: Boolean, callback: ((Boolean) -> Unit)? = null) {
    val body = JSONObject().put("name", project.name)
    if (withPages)
        body.put("pages", JSONArray().also { pages -> project.pages.forEach { pages.put(JSONObject().put("id", it.id)) } })

    val path = if (business)
        "business/projects/%s".format(project.encodedId)
    else
        "brand/companies/%1\$s/designs/%2\$s".format(activeCompanyIdString(), project.encodedId)

    FirestarterK<JSONObject>(context, path, body.toRequestBody(), ConfigLoader.apiUrl(), method = MethodType.PATCH) {
        callback?.invoke(it.result != null)
    }
}
