package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import org.json.JSONObject

/**
 * One request of [Templates.createProjectFromTemplate]: the list it was made from and its
 * arguments, kept so that the dialogs and callbacks of a failed request can explain or repeat it.
 */
class CreateProjectFromTemplate(
    val templates: Templates,
    /** The position of the template in the list. */
    val position: Int,
    val templateId: Long?,
    val formatId: Long,
    val premium: Boolean,
    /** The credits the design costs. */
    val usingCredit: Int,
    val joParams: JSONObject,
    /** What follows once the design exists: it gets the design, its encoded id and its folder. */
    val action: (Project?, String, Long) -> Unit
)
