/*
 * Reassigns the holder's field views after assets and user details load, then hides progress. A
 * detail entry counts when its first value is non-empty and the search query is empty or matches
 * it. Those keys, plus every asset key, select the fields shown.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitField

class FieldsUpdatedAction(private val update: AssetsUpdatedAction, private val assets: Map<String, List<String>>) : (Map<String, List<String>>) -> Unit {
    override fun invoke(details: Map<String, List<String>>) {
        val holder = update.holder
        val p = holder.placeholders

        val queriedDetails = details.mapNotNull { entry ->
            entry.value.firstOrNull()?.let { value ->
                if (value.isNotEmpty() && (p.searchQuery.isEmpty() || p.matchesQuery(value))) entry.toPair() else null
            }
        }.toMap()

        val queriedAssets = queriedDetails.keys + assets.keys

        // Children collapse to their parent, so two matching children of one parent fill a single
        // view.
        val updatedFields = BrandKitField.values().filter { it.key in queriedAssets }.map { it.parent ?: it }.distinct()

        // Views beyond the number of matching fields are cleared
        var index = 0
        for (entry in holder.fieldViews.entries) {
            val updatedField = updatedFields.getOrNull(index)
            entry.setValue(updatedField)
            with(holder) { entry.key.showEdit(updatedField) }
            index++
        }

        holder.setProgressShown(false)
    }
}
