package com.dorderio.app.fragments.editor

import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyIdString
import config.ConfigLoader
import extensions.lifecycleActivity
import kotlin.jvm.internal.Ref

/**
 * The request of the template of [order]'s design, one of the requests of the page order's
 * refresh: the answer ([PageOrderTemplateLoaded]) sets the template, raises [error] when there is
 * none, marks [templateLoaded] and lets [checkCompletion] see whether the refresh is done.
 */
class PageOrderRefreshTemplate(
    val order: PageOrder,
    val error: Ref.BooleanRef,
    val templateLoaded: Ref.BooleanRef,
    val checkCompletion: PageOrderRefreshCompletion
) {

    /** Asks the server for the template of the design in the company [company] (the active one by default) */
    fun request(company: String = activeCompanyIdString()) {
        FirestarterK<Any>(
            order.lifecycleActivity,
            "brand/companies/%1\$s/templates/%2\$s".format(company, order.project.templateId),
            env = ConfigLoader.apiUrl(),
            completion = PageOrderTemplateLoaded(this)
        )
    }
}
