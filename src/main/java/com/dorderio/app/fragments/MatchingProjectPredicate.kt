/*
 * Matches list items that are equal to the given project, using the items' own equals.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ListItem

class MatchingProjectPredicate(private val project: ListItem) : (ListItem) -> Boolean {

    override fun invoke(item: ListItem): Boolean =
            item == project
}
