/*
 * Builds a selector dialog of suggested text for the clicked field from user details and sends the
 * chosen index to TextSelectedAction.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.util.createSelectorAlertBuilder as createSelectorAlertBuilderForFragment
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults

class SuggestionsAction(val fieldClick: FieldClickAction) : (Map<String, List<String>>) -> Unit {
    override fun invoke(userDetails: Map<String, List<String>>) {
        // Non-empty child values are kept, and the field's own value, when non-null, goes first,
        // so the dialog indices match the values list.
        val values = fieldClick.field.children.mapNotNull { it.getValue(userDetails).takeIf { it?.isNotEmpty() == true } }.toMutableList<String?>()
                .apply { fieldClick.field.getValue(userDetails)?.let { add(0, it) } }.map { it!! }
        fieldClick.listener.holder.placeholders.createSelectorAlertBuilderForFragment(fieldClick.field.title, values, TextSelectedAction(this, values))
                .showDialogWithContentDescriptionsDefaults()
    }
}
