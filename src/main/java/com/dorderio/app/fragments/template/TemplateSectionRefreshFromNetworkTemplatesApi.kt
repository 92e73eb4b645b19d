/*
 * Refreshes a template section from the templates API as a suspend function. It first makes sure
 * the campaigns endpoint has been fetched. It shows fresh cached formats when it can and defers
 * all work while the section is hidden. Otherwise it fetches formats and picks up the selected
 * one. Each UI change runs on mainDispatcher and only when the data-key check passes. When nothing
 * usable loads, it falls back to a single placeholder item.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.Dorderio
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

suspend fun TemplateSection.refreshFromNetworkTemplatesApi(idForCachedApi: String, companyId: String?, companyDomain: String?, dataKey: String?) {
    // Fetches for companyId only when the key built from idForCachedApi is not yet cached, e.g. id
    // 42 checks brand/companies/42/campaigns?consume.
    if (!Dorderio.endpoints.isCached(String.format("brand/companies/%s/campaigns?consume", idForCachedApi))) {
        Dorderio.endpoints.fetch(companyId)
    }

    // Staleness is read once, then used by the early-return check below and, negated, as the fetch
    // flag.
    val stale = templatesCache.isStale(companyId)
    val fetch = !stale

    if (homeSection.selectedId == null
            && !formatsRepository.hasCompany(companyId)
            && formatsRepository.getFormats(companyId).isNotEmpty()
            && !stale) {
        // Cached templates are still fresh, show them without fetching
        if (TemplateSection.isSameDataKey(dataKey, this))
            withContext(mainDispatcher) { reloadFromNetwork() }
        return
    }

    // A hidden section does no fetch; refreshPending records that a refresh was skipped.
    if (!visibility.isVisibleToUser) {
        refreshPending = true
        ErrorReporter.log("Delayed loading of ${homeSection.companyName ?: companyId} until visible to user")
        return
    }

    val cfmr = formatsRepository.fetchFormats(companyId = companyId, fetch = fetch, needReference = companyDomain)

    if (cfmr.success) {
        val reloadFromCache: Boolean

        // With a selection, success only counts if the selected format id is found; that format
        // then becomes both campaign and homeSection's campaign.
        if (homeSection.selectedId != null) {
            val formats = formatsRepository.getFormats(companyId)
            val selected = formats.firstOrNull { it.id == homeSection.selectedFormatId }

            if (selected != null) {
                campaign = selected
                homeSection.setCampaign(selected)
            }

            reloadFromCache = selected != null
        } else {
            // Without a selection, any cached formats for the company count as usable.
            reloadFromCache = formatsRepository.getFormats(companyId).isNotEmpty()
        }

        if (reloadFromCache) {
            if (TemplateSection.isSameDataKey(dataKey, this))
                withContext(mainDispatcher) { reloadFromNetwork() }
            return
        }
    }

    // Nothing usable was loaded, show the placeholder instead
    if (TemplateSection.isSameDataKeyFor(dataKey, this)) {
        withContext(mainDispatcher) {
            setItemsFromNetwork(listOf(TemplateSection.getPlaceholderTemplate()))
        }
    }
}
