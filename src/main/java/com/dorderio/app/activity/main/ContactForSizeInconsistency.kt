/*
 * Fills a feedback JSON object for a print error with the project format, minus several internal
 * keys, plus the selected pages and every page size. Pages read "all" when the selection count
 * equals the project's page count; otherwise indices become one-based, so [0, 2] gives "1, 3". A
 * page named "Cover" at 10x20 in unit "in" reads "Cover: 10x20in".
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.serialized as toJsonString
import org.json.JSONObject

private class ContactForSizeInconsistency(private val activity: OrderPrintActivity) : (JSONObject) -> Unit {
    override operator fun invoke(o: JSONObject) {
        o.put("reason", "print_error")
        o.put("project_format", activity.project.findFormat()?.run {
            JSONObject(toJsonString()).apply {
                remove("is_custom")
                remove("num_layouts")
                remove("status")
                remove("formats")
                remove("hidden")
                remove("show_on_menu")
            }
        })
        o.put("selected_pages", if (activity.pages.size == activity.project.pages.size)
            "all"
        else {
            activity.pages.map { it + 1 }.joinToString()
        })
        o.put("all_page_sizes", activity.project.pages.joinToString { "${if (it.name.isNotEmpty()) "${it.name}: " else ""}${it.width}x${it.height}${it.unit}" })
    }
}
