/*
 * Processes one page of a template list request for the Templates fragment. A failed response with
 * no body changes the UI only when its list is the one shown. Otherwise the JSON array is parsed
 * and filtered. The result is written to Cache.templatesByKey under dataKey, or under baseDataKey
 * on the generated-templates screen; a refresh replaces the cached list and a later page appends
 * to it. A refresh also resets pagination, tries to reopen the template recorded in
 * failedTemplateId, and then clears that field. Nothing runs once the fragment is no longer alive.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.toastCheckConnectionOrError as showCheckConnectionOrErrorToast
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import endpoints.Locations
import extensions.isFragmentAlive as isActive
import logging.Logger2 as Logger
import com.dorderio.app.model.PaginationData
import com.dorderio.app.model.RecyclerItem
import com.dorderio.app.model.RestrictedTemplate
import org.json.JSONArray
import api.AnyApiResponse as ApiResponse
import tokens.TemplateListTypeToken

class FetchBrandingTemplatesCallback(
    private val templates: Templates,
    private val refresh: Boolean,
    private val paginationData: PaginationData,
    private val templatesApi: Pair<*, String>,
    private val limit: Int,
    private val dataKey: String,
    private val baseDataKey: String
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (!isActive(templates))
            return

        val jaTemplates: JSONArray
        // Only a null body with status 300 or above counts as a failure; a null body with a lower
        // status is treated as an empty list.
        if (response.result == null && response.status >= 300) {
            if (dataKey == templates.transitionName) {
                if (templates.isEmpty())
                    templates.showLoading()
                
                if (templates.userVisible)
                    templates.showCheckConnectionOrErrorToast(R.string.could_not_fetch_templates)
            }

            templates.hideLoading()
        } else {
            jaTemplates = response.result as JSONArray? ?: JSONArray()

            if (refresh) {
                // Pagination restarts before the offset is advanced below, so after a refresh the
                // offset equals this response's length.
                paginationData.page = 0
                paginationData.offset = 0
            }

            // Hidden templates and templates without pages are left out
            val items: List<RestrictedTemplate> = jaTemplates.toString().deserializeWithDefaults(TemplateListTypeToken())?.filter {
                if (it.isHidden) {
                    false
                } else if (it.pages.isNotEmpty()) {
                    true
                } else {
                    Logger.exception(Exception("Template ${it.name} (${it.id}) has no pages"))
                    false
                }
            }.orEmpty()

            if (templates.screen != Screen.GENERATED_TEMPLATES) {
                // offset counts the raw entries, including the hidden and pageless ones filtered
                // out, so the next request continues after them.
                paginationData.offset += jaTemplates.length()
                // More pages are only expected from the templates endpoint after a full page
                paginationData.hasMore = (templatesApi.second == Locations.TEMPLATES.slice || templatesApi.second == Locations.TEMPLATES.slice) && jaTemplates.length() == limit

                if (refresh)
                    items.run {
                        // A refresh replaces the cached list and stamps its date; appending when
                        // nothing is cached under the key does nothing because of the safe call.
                        Cache.templatesByKey[dataKey] = toMutableList<RecyclerItem>()

                        templates.setCacheDate(dataKey)
                    }
                else
                    Cache.templatesByKey[dataKey]?.addAll(items)

                if (dataKey == templates.transitionName) {
                    if (refresh) {
                        templates.setItems(items)
                    } else {
                        templates.addItems(items)
                    }
                }

                templates.hideLoading()
            } else if (refresh) {
                items.run {
                    Cache.templatesByKey[baseDataKey] = toMutableList<RecyclerItem>()

                    templates.setCacheDate(baseDataKey)

                    if (dataKey == templates.transitionName)
                        templates.onPageLoadStarted(refresh)
                }
            } else {
                Cache.templatesByKey[baseDataKey]?.addAll(items)
            }

            if (refresh && templates.failedTemplateId != null) {
                // Reopen the template that failed before this refresh, if it is still listed
                val failedTemplate = items.find { it.id == templates.failedTemplateId }
                // Setting previousFailedTemplateId means a second failure for this template is
                // reported instead of refreshing again.
                if (failedTemplate != null) {
                    templates.previousFailedTemplateId = failedTemplate.id

                    templates.selectTemplateWithDefaults(null, items.indexOf(failedTemplate), failedTemplate)
                } else {
                    templates.showFragmentToastRes(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                }
            }

            if (refresh)
                templates.failedTemplateId = null

            // An empty response never calls checkForNewPage, so paging ends at an empty page.
            if (dataKey == templates.transitionName && jaTemplates.length() > 0)
                templates.checkForNewPage()
        }

        Logger.info("items.size: ${templates.items.size}")
    }
}
