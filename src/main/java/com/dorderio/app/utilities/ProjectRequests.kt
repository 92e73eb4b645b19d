package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.cacheEndpointResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.deserialize
import config.ConfigLoader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The size segment of a rendered image's URL: "/344/" thumbnails, "/877/" previews, "/1754/" large. */
private val imageSizePath = Regex("/(344|877|1754)/")

/**
 * This rendered image's URL in the rendering of [path] (for example "/344/" for the thumbnail of
 * ".../877/abc/1.jpg"). A URL without a size segment is returned as it is.
 */
fun String.urlToThumb(path: String): String =
    imageSizePath.findAll(this).lastOrNull()?.let { replaceRange(it.range, path) } ?: this

/** The design this JSON of the designs API describes, or null when it is none. */
fun JSONObject.toProject(): Project? =
    if (has("encoded_id") || has("id")) toString().deserialize<Project>() else null

@JvmName("toProjectFromJson")
fun toProject(json: JSONObject): Project? = json.toProject()

/**
 * The design the screen's arguments pass on as JSON under "argProject", or null when they pass
 * none or what they pass describes none.
 */
fun android.os.Bundle.toProject(): Project? =
    getString("argProject")?.let { json -> try { JSONObject(json).toProject() } catch (e: JSONException) { null } }

/** The design of this JSON; JSON that describes none is an error. */
fun JSONObject?.makeProjectFromJson(): Project =
    this?.toProject() ?: throw JSONException("Not a design: $this")

@JvmName("makeProjectFromJsonObject")
fun makeProjectFromJson(json: JSONObject?): Project = json.makeProjectFromJson()

/**
 * The templates of a template list of the templates API: company templates with their pages
 * ([RestrictedTemplate], as the template lists and their premium checks read them); entries that
 * aren't objects are skipped.
 */
fun JSONArray.toTemplates(): List<RestrictedTemplate> =
    mapJsonObjectsTo(ArrayList<RestrictedTemplate>()) { RestrictedTemplate(it) }

/**
 * Loads the design [encodedId] of the active company again. The reply is kept as that design's
 * cached endpoint result; [callback] gets the design, or null when it could not be loaded.
 */
fun fetchProject(context: Context?, encodedId: String, callback: (Project?) -> Unit) {
    val path = "brand/companies/%1\$s/designs/%2\$s".format(activeCompanyIdString(), encodedId)
    FirestarterK<JSONObject>(context, path, null, ConfigLoader.apiUrl()) { response ->
        val json = response.result
        if (response.success && json != null)
            cacheEndpointResult(ConfigLoader.apiUrl() + path, json)
        callback(if (response.success) json?.toProject() else null)
    }
}

@JvmName("fetchProjectFor")
fun Context?.fetchProject(encodedId: String, callback: (Project?) -> Unit) = fetchProject(this, encodedId, callback)
