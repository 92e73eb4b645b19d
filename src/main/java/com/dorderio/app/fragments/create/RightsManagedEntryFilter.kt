/*
 * Map-entry predicate that is true when any listed id has a rights-managed collection and a
 * non-legacy model. An empty list gives false.
 */
package com.dorderio.app.fragments.create

internal class RightsManagedEntryFilter(private val rightsManaged: Set<String>, private val allLegacyModels: Set<String>, private val searchOptions: SearchOptions) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val (_, uuids) = p1 as Map.Entry<String, List<String>>
        return uuids.any { searchOptions.getCollection(it) in rightsManaged && searchOptions.getModel(it) !in allLegacyModels }
    }
}
