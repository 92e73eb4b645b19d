package fonts

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import logging.logWarning

/**
 * The app's own fonts for its texts, as font resource ids, one for each style of text: the views
 * apply the one that matches their typeface's bold and italic flags. An id of 0 means the style
 * has no font of its own, and the view keeps the typeface its theme gave it. A white-label build
 * sets the ids of the fonts it bundles when it starts.
 */
object TypefaceStyles {
    /** The font of plain text. */
    @JvmField var NORMAL: Int = 0

    /** The font of bold text. */
    @JvmField var BOLD: Int = 0

    /** The font of italic text. */
    @JvmField var ITALIC: Int = 0

    /** The font of bold italic text. */
    @JvmField var BOLD_ITALIC: Int = 0

    /** The font of button labels. */
    @JvmField var BUTTON: Int = 0

    /** The font of dialog titles. */
    @JvmField var titleFont: Int = 0

    /** The font of plain text; see [NORMAL]. */
    val regularFont: Int get() = NORMAL

    /** The font of bold text; see [BOLD]. */
    val boldFont: Int get() = BOLD

    /** The font of italic text; see [ITALIC]. */
    val italicFont: Int get() = ITALIC

    /** The font of bold italic text; see [BOLD_ITALIC]. */
    val boldItalicFont: Int get() = BOLD_ITALIC

    /** This object, under the name the preference rows use. */
    @JvmField val Companion: TypefaceStyles = this

    /** This object, under the name the preference rows use. */
    val fonts: TypefaceStyles get() = this

    /** The style id matching the bold and italic flags of [typeface]; no typeface counts as plain. */
    private fun styleOf(typeface: Typeface?): Int = when {
        typeface == null -> NORMAL
        typeface.isBold && typeface.isItalic -> BOLD_ITALIC
        typeface.isBold -> BOLD
        typeface.isItalic -> ITALIC
        else -> NORMAL
    }

    /**
     * Gives [view] the font [font] (a font resource id). With no font (0), or when it can't be
     * loaded, the view gets [fallback] if there is one and otherwise keeps its typeface.
     */
    fun setFont(view: TextView?, font: Int, fallback: Typeface? = null) {
        view ?: return
        val typeface = if (font != 0) try {
            ResourcesCompat.getFont(view.context, font)
        } catch (e: Exception) {
            logWarning(Exception("Could not load font $font", e))
            null
        } else null

        (typeface ?: fallback)?.let { view.typeface = it }
    }

    /** Gives [view] the font of the style [style]; see [setFont]. */
    fun apply(view: TextView?, style: Int, fallback: Typeface? = null) = setFont(view, style, fallback)

    /** Gives [view] the font of the style [style]; see [setFont]. */
    fun applyStyle(view: TextView?, style: Int) = setFont(view, style)

    /** Gives a dialog message the font of plain text. */
    fun applyToMessage(view: TextView?) = setFont(view, styleOf(view?.typeface))

    /** Gives a dialog message the font of plain text; see [applyToMessage]. */
    fun setMessageFont(view: TextView?) = applyToMessage(view)

    /** Gives a button label the font of buttons. */
    fun applyToButton(view: TextView?) {
        val typeface = view?.typeface
        setFont(view, if (typeface == null || !typeface.isBold && !typeface.isItalic) BUTTON else styleOf(typeface))
    }

    /** Gives a button label the font of buttons; see [applyToButton]. */
    fun setButtonFont(view: TextView?) = applyToButton(view)

    /**
     * Gives every text of the row [view] the font matching its style. The check boxes and
     * switches of the row take taps themselves only when [clickable]; otherwise the row does.
     */
    fun applyTo(view: View?, clickable: Boolean) {
        when (view) {
            null -> return
            is TextView -> {
                setFont(view, styleOf(view.typeface))
                if (view is CompoundButton)
                    view.isClickable = clickable
            }
            is ViewGroup -> for (i in 0 until view.childCount)
                applyTo(view.getChildAt(i), clickable)
        }
    }

    /** Gives the row [view] the app's fonts; see [applyTo]. */
    fun setClickable(view: View?, clickable: Boolean) = applyTo(view, clickable)

    /**
     * [setFont] for Java callers, which pass this object and a mask as Kotlin passes default
     * arguments: bit 2 set means no [fallback].
     */
    @JvmStatic
    fun setFont(styles: TypefaceStyles, view: TextView?, font: Int, fallback: Typeface?, mask: Int) =
        styles.setFont(view, font, if (mask and 4 != 0) null else fallback)

    /** [apply] for Java callers; see the Java [setFont]. */
    @JvmStatic
    fun apply(styles: TypefaceStyles, view: TextView?, style: Int, fallback: Typeface?, mask: Int) =
        styles.apply(view, style, if (mask and 4 != 0) null else fallback)
}
