/*
 * Restyles a preference category's title each time it is bound: the title gets the secondary text
 * color and is made bold. The app font helper then reapplies a font that matches the resulting
 * bold and italic flags.
 */
package com.dorderio.core.preference

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import fonts.TypefaceStyles
import resources.secondaryTextColor

class PreferenceCategory : androidx.preference.PreferenceCategory {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        if (holder != null) {
            // The cast assumes the bound layout holds a TextView under android.R.id.title; if the
            // lookup returns null, the cast throws.
            val title = holder.findViewById(android.R.id.title) as TextView

            title.setTextColor(title.secondaryTextColor)
            // Bolding starts from the current typeface, so an italic title becomes bold italic,
            // and the mapping below picks BOLD_ITALIC.
            title.setTypeface(title.typeface, Typeface.BOLD)

            // Reapply the app font matching the resulting style
            val typeface = title.typeface
            // A null typeface maps to NORMAL; otherwise the style follows the typeface's flags,
            // for example bold but not italic maps to BOLD.
            val style = when {
                typeface == null -> TypefaceStyles.NORMAL
                typeface.isBold && typeface.isItalic -> TypefaceStyles.BOLD_ITALIC
                typeface.isBold -> TypefaceStyles.BOLD
                typeface.isItalic -> TypefaceStyles.ITALIC
                else -> TypefaceStyles.NORMAL
            }
            TypefaceStyles.fonts.apply(title, style)
        }
    }

}
