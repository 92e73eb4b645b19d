package com.dorderio.app.fragments

import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo

/*
 * The template and format fields as calls, for the lists that read and write them so.
 */

/** The template's id ([TemplateInfo.id]) */
fun TemplateInfo.id(): Long = id

/** Sets the template's id ([TemplateInfo.id]) */
fun TemplateInfo.id(value: Long) {
    id = value
}

/** The template's name ([TemplateInfo.name]) */
fun TemplateInfo.name(): String? = name

/** Sets the template's name ([TemplateInfo.name]) */
fun TemplateInfo.name(value: String?) {
    name = value
}

/** The pages of the template ([RestrictedTemplate.pages]) */
fun RestrictedTemplate.pages(): List<RestrictedTemplate.Page> = pages

/** The page's id ([RestrictedTemplate.Page.id]) */
fun RestrictedTemplate.Page.id(): Long = id

/** The id of the format, as the server's requests take it ([AccountInfo.id]) */
fun AccountInfo.formatId(): String = id
