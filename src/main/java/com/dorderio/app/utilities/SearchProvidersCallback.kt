/*
 * Delivers a provider-to-names map to the callback, taking it from Cache when both cached maps are
 * filled. If pricing is missing, it runs fetchOneOffPricing. On success it retries through
 * ensureReady with a new instance, and on failure it passes null. Otherwise it fetches the
 * marketplace providers, then filters, caches and passes on the result.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import org.json.JSONObject
import config.ConfigLoader as ApiHeaders
import com.dorderio.app.model.StringListMapTypeToken

class SearchProvidersCallback(
    private val context: Context,
    private val callback: (Map<String, List<String>>?) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(freshNavigation: Boolean) {
        if (Cache.orderedNamesByKey.isNotEmpty() && Cache.doublesByKey.isNotEmpty()) {
            callback(Cache.orderedNamesByKey)
        } else if (Cache.doublesByKey.isEmpty()) {
            fetchOneOffPricing(context) {
                if (it)
                    context.ensureReady(true, callback = SearchProvidersCallback(context, callback))
                else
                    callback(null)
            }
        } else {
            FirestarterK(
                context,
                "business/marketplace/providers",
                formHeaders = ApiHeaders.ConfigLoader.load()
            ) {
                val content = it.content as JSONObject?
                val namesByKey = if ((content?.length() ?: 0) > 0)
                    content?.toString()?.deserializeWithDefaults(StringListMapTypeToken())
                else
                    null

                namesByKey?.let { namesByKey ->
                    for ((provider, names) in namesByKey)
                        // Keeps only names prefixed by their own key: for key "ab", "ab1" stays
                        // and "b1" is removed.
                        names.removeAll { item -> !item.startsWith(provider) }

                    Cache.orderedNamesByKey.run {
                        // Clearing first replaces the cached map rather than merging into it, so
                        // providers missing from this response are dropped.
                        clear()
                        putAll(namesByKey)
                    }
                }

                callback(namesByKey)
            }
        }
    }
}
