package com.dorderio.app.activity.main

import org.json.JSONObject

class ReportPdfOnSubmit(
    val outer: ReportPdfCopyrightClickListener,
    val pageId: Long
) : (JSONObject) -> Unit{
    override fun invoke(endpoint: JSONObject) {
        // If projectId is null, org.json's put removes project_id instead of storing it.
        endpoint
            .put("project_id", outer.activity.projectId)
            .put("page_id", pageId)
            .put("reason", "copyright")
    }
}
