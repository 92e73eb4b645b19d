/*
 * Posts the suggestion chosen at index i. In the picking flow it goes out as a local text change;
 * otherwise it is a selected brand kit text element with fixed font, size and black colour, tagged
 * with the field key.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.FontSelection

class TextSelectedAction(val suggestions: SuggestionsAction, val values: List<String>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        if (suggestions.fieldClick.listener.holder.placeholders.pickingFlow)
            // Posting mirrors FieldClickAction, so a suggestion picked here acts like a tapped
            // field value.
            Event("cmdTextChanged", values[i], isLocal = true).post(0L)
        else
            Event("cmdBrandKitElementSelected", data = BrandKitText(BrandKitAssetType.TEXT.toString()).apply {
                val v = values[i]
                text = v
                textSettings = TextSettings(FontSelection(FontFamily("Nunito"), "Regular"), 22f)
                setTextColor(Color.BLACK.toBgrInt())
            }, brandKitContext = suggestions.fieldClick.listener.holder.placeholders.brandKitContext, context = suggestions.fieldClick.field.key).post(0L)
    }
}
