package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.model.TemplatePlaceholder

/**
 * A page of placeholders to fill whose texts have a maximum length: the page that shows it asks
 * whether a text is too long before going on, and has the page point the user at what to fix.
 */
interface TextOverflowChecker {
    /** Whether a text is longer than its placeholder allows */
    fun hasOverflowingText(): Boolean

    /** Shows the user the placeholders still empty or too long */
    fun validate()

    /** The placeholders the page shows (also the list's own [com.dorderio.core.base.recycler.Recycler.placeholders]) */
    val placeholders: List<TemplatePlaceholder>

    /** The row [v] of the placeholder at [position] was tapped */
    fun onPlaceholderClick(v: View, position: Int)

    /** Whether a placeholder still has no value */
    fun hasEmptyPlaceholders(): Boolean
}
