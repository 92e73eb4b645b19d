/*
 * Handles the server reply to the logo list request. It turns the reply into a JSON array, maps
 * logo objects into the logo cache for the current brand kit context, records paging data for the
 * first page and refreshes the placeholders. A missing or unexpected reply only sets the shared
 * error flag. Either way it sets the logos flag and runs the shared completion check, which
 * applies the assets only once the folder callback has set its flag too.
 */
package com.dorderio.app.fragments.library

import api.ApiResponse

import com.dorderio.app.model.BrandKitLogo

import com.dorderio.app.Screen
import com.dorderio.app.model.getLogos
import com.dorderio.app.model.getPaginationDataFor
import androidx.core.util.set
import com.dorderio.app.utilities.mapJsonObjectsTo

import kotlin.jvm.internal.Ref

import org.json.JSONArray

import logging.logException

class LogoAssetsLoadedCallback(
    private val holder: BrandKitElementsWithPlaceholders.LogosOrIconsViewHolder,
    private val logosEndpoint: String,
    private val loadError: Ref.BooleanRef,
    private val logosLimit: Int,
    private val logosLoaded: Ref.BooleanRef,
    private val checkCompletion: LogoAssetsCheckCompletion
) : ((Any?) -> Unit) {
    override fun invoke(response: Any?) {
        (response as ApiResponse<*>).apply {
            val resultArray = when (val r = result) {
                is JSONArray ->
                    r
                // A null result with a code below 300 becomes an empty array, so an empty success
                // still loads a page of zero logos, while a null result with an error code becomes
                // a load error.
                null -> {
                    if (code < 300)
                        JSONArray()
                    else
                        null
                }
                else ->  {
                    // Any result that is neither an array nor null is logged with the endpoint and
                    // code, then treated as a failure.
                    logException(Exception("Weird result for $logosEndpoint $code: $result"))
                    null
                }
            }

            if (resultArray == null) {
                loadError.element = true
            } else {
                val logos = mutableListOf<BrandKitLogo>().apply {
                    resultArray.mapJsonObjectsTo(this, LogoElementMapper)
                }
                val category = Screen.BRAND_KIT_LOGOS
                // For a company context the key is the logos screen key followed by "_company_0",
                // and otherwise "_user_0", so each context keeps its own paging data for its first
                // page.
                val query = "${category.getKey()}_${if (holder.placeholders.brandKitContext.isCompany()) "company" else "user"}_0"
                getPaginationDataFor(query).setLoadedCount(resultArray.length())
                // A full page means more logos may be available
                getPaginationDataFor(query).setHasMore(resultArray.length() == logosLimit)
                val context = holder.placeholders.brandKitContext
                // The mapped page is stored under key 0L of the context's logo cache before the
                // placeholders are refreshed from the query.
                getLogos(context)[0L] = logos
                holder.placeholders.refreshFromCache(query)
            }

            // This flag is set on failure too, so the completion check can still apply the assets
            // and report the error.
            logosLoaded.element = true
            checkCompletion()
        }
    }
}
