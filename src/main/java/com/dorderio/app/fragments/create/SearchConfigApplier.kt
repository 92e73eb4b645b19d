/*
 * Rebuilds a context's saved search selection when something it depends on has changed. It
 * compares the saved roles and the saved collections and models config with the current ones. If
 * nothing changed and a provider selection exists, or an empty one is allowed, it stops. Otherwise
 * it picks providers, costs and collections and saves them, then stores the roles and config it
 * used so the next run can skip the rebuild.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.showContactErrorDialog
import logging.log
import org.json.JSONObject
import common.getBoolean
import common.getStringSet
import common.put as putString
import common.put as putStringSet

internal class SearchConfigApplier(private val searchOptions: SearchOptions, private val userRoles: Set<String>) : () -> Unit {
    override fun invoke() {
        with(searchOptions) {
            val allProviders = getAllSearchProviders()
            val rolesChanged = getPrefs().getStringSet("prefsKeyLastSearchRolesFor_$contextId") != userRoles
            // The "{}" default gives an empty object, so on a first run both optJSONObject lookups
            // below return null.
            val lastConfigString = getPrefs().getString("prefsKeyLastSearchConfigFor_$contextId", "{}")!!
            val lastConfig = JSONObject(lastConfigString)
            val config = Dorderio.getConfig()
            val newSearchConfig = config?.optJSONObject("shutterstock")

            // The early exit is only considered when providers are selected or an empty selection
            // is allowed. Otherwise the selection is always rebuilt.
            if (selectedProviders.isNotEmpty() || getPrefs().getBoolean("userPrefsKeyKeepEmptyProvidersFor_$contextId")) {
                val newProviders = selectedProviders.any { it !in allProviders }

                // The sections are compared by their JSON text, and two absent sections compare
                // equal as null.
                if (!newProviders && !rolesChanged &&
                        lastConfig.optJSONObject("collections")?.toString() == newSearchConfig?.optJSONObject("collections")?.toString() &&
                        lastConfig.optJSONObject("models")?.toString() == newSearchConfig?.optJSONObject("models")?.toString()
                )
                    return@with
            }

            try {
                val newOnlyProviders = hashSetOf("sstk", "photodexia")
                selectedProviders.run {
                    clear()
                    // The selection is limited to the two fixed provider keys that are present. If
                    // neither exists, the first provider key is used. With no providers at all,
                    // first() throws and the catch block below handles it.
                    addAll(allProviders.filter { allProvider -> allProvider.key in newOnlyProviders }.keys)
                    if (selectedProviders.isEmpty())
                        add(allProviders.keys.first())
                    getPrefs().putStringSet("prefsKeyLastSearchProvidersFor_$contextId", this)
                }
                val findMarketplaceConfig = findMarketplaceConfig(allProviders, newSearchConfig)
                // Costs come from the marketplace config's free and paid names when that config
                // exists. Without it, a user with no companies gets "free" and "pro", and other
                // users get "free" only.
                selectedCosts = if (findMarketplaceConfig != null) {
                    (findMarketplaceConfig.free + findMarketplaceConfig.paid).toMutableSet()
                } else if (!hasCompanies()) {
                    mutableSetOf("free", "pro")
                } else {
                    mutableSetOf("free")
                }

                getPrefs().putStringSet("prefsKeyLastSearchCostsFor_$contextId", selectedCosts)

                // Collections are null when there is no marketplace config or no costs. Otherwise
                // each group whose cost names overlap the selected costs contributes its
                // collections. For example, costs {free, pro} with free={free} and paid={pro} give
                // the free and paid collections.
                updateCollections(findMarketplaceConfig?.run {
                    if (selectedCosts.isEmpty()) {
                        null
                    } else {
                        (if ((free intersect selectedCosts).isNotEmpty()) freeCollections else listOf()) +
                                (if ((subscription intersect selectedCosts).isNotEmpty()) subscriptionCollections else listOf()) +
                                (if ((paid intersect selectedCosts).isNotEmpty()) paidCollections else listOf()) +
                                (if ((royaltyFree intersect selectedCosts).isNotEmpty()) royaltyFreeCollections else listOf())
                    }
                })

                // Roles and config are saved only after the rebuild above succeeds. A throw skips
                // this, so the next run sees the change again and rebuilds.
                if (rolesChanged)
                    getPrefs().putStringSet("prefsKeyLastSearchRolesFor_$contextId", userRoles)

                if (newSearchConfig != null)
                    getPrefs().putString("prefsKeyLastSearchConfigFor_$contextId", newSearchConfig.toString())
            } catch (e: Throwable) {
                // If the search options have no activity, the error is only logged and no dialog
                // is shown.
                log(6, e)
                (activity() ?: return@with).showContactErrorDialog(throwable = e)
            }
        }
    }
}
