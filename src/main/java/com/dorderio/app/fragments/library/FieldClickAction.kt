/*
 * Handles a tap on a field once user details load, after recording its key. A non-empty value in
 * an unrestricted context is posted as an event; a restricted context opens the editor; otherwise
 * a field with an empty key opens suggestions through SuggestionsAction.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.FontSelection
import extensions.lifecycleActivity

class FieldClickAction(val listener: FieldClickListener, val field: BrandKitField, private val view: View) : (Map<String, List<String>>) -> Unit {
    override fun invoke(details: Map<String, List<String>>) {
        // Recorded first so the last touched field is kept even when no branch runs.
        listener.holder.placeholders.lastFieldKey = field.key

        val v = field.getValue(details)
        if (!v.isNullOrEmpty() && !listener.holder.placeholders.brandKitContext.isRestricted()) {
            if (listener.holder.placeholders.pickingFlow)
                // The picking flow sends the value as a local text change instead of a new text
                // element.
                Event("cmdTextChanged", v, isLocal = true).post(0L)
            else
                Event("cmdBrandKitElementSelected", data = BrandKitText(BrandKitAssetType.TEXT.toString()).apply {
                    text = v
                    textSettings = TextSettings(FontSelection(FontFamily("Nunito"), "Regular"), 22f)
                    setTextColor(Color.BLACK.toBgrInt())
                }, brandKitContext = listener.holder.placeholders.brandKitContext, context = field.key).post(0L)
        } else if (listener.holder.placeholders.brandKitContext.isRestricted()) {
            val holder = listener.holder
            val group = view as ViewGroup
            holder.placeholders.lifecycleActivity?.let { activity -> field.edit(activity, v, EditFieldAction(holder, group, field)) }
        } else if (field.isKeyEmpty) {
            listener.holder.withUserDetails(callback = SuggestionsAction(this))
        }
    }
}
