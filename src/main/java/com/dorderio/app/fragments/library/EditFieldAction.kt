/*
 * Deferred callback that runs the holder's showEdit member extension on the stored group for the
 * stored field.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField

class EditFieldAction(private val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder, private val group: ViewGroup, private val field: BrandKitField) : () -> Unit {
    override fun invoke() {
        with(holder) { group.showEdit(field) }
    }
}
