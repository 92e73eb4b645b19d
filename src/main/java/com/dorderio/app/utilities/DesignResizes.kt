package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.iToast
import com.dorderio.core.util.serialized
import com.dorderio.flyers.R
import config.ConfigLoader
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Resizes the page [page] (1-based, as the editor counts them) of [project] to [width] × [height]
 * in [unit] (to the format [formatId], a number or an id text, when it is one; 0 for a custom size) on the server, then
 * opens the resized design in the editor at that page. A failure is told in a toast.
 */
fun Activity.resizeDesign(project: Project, page: Int, width: Float, height: Float, unit: String, formatId: Any?) {
    val pageId = project.pages.getOrNull(page - 1)?.id
    // Format ids come as numbers or as the text of the format's id; 0 or nothing is a custom size.
    val format = formatId?.toString()?.takeUnless { it.isEmpty() || it == "0" }
    val body = JSONObject().apply {
        if (format != null)
            put("format", format)
        else
            put("size", JSONObject().put("width", width.toDouble()).put("height", height.toDouble()).put("unit", unit))

        if (pageId != null && project.pages.size > 1)
            put("pages", org.json.JSONArray().put(pageId))
    }

    FirestarterK<JSONObject>(
        this,
        "brand/companies/%1\$s/designs/%2\$s/resize".format(activeCompanyIdString, project.encodedId),
        body.toRequestBody(),
        ConfigLoader.apiUrl(),
        method = MethodType.POST
    ) { response ->
        val resized = response.result?.toProject()

        if (isFinishing || isDestroyed)
            return@FirestarterK

        if (resized != null)
            startActivity<DesignEditorActivity>("argProject" to resized.serialized(), "argEditorCurrentPage" to page)
        else
            iToast(R.string.we_could_not_process_your_request_at_this_time)
    }
}
