/*
 * Text view that sets a default typeface and whitelabel text styling when it is built, uses the
 * custom text colour when a requested colour matches it in RGB, and changes how selection behaves.
 * Every constructor calls applyFontFromAttributes. That method uses the XML attributes and
 * alwaysApplyDefaultFontFirst to decide whether applyDefaultFont runs, then always applies the
 * whitelabel text defaults. Touch and selection callbacks clear a non-empty selection on press and
 * widen negative selection bounds to cover the whole text.
 */
package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatTextView

import com.dorderio.core.util.applyTextWhitelabelWithDefaults
import com.dorderio.core.util.isSameRgb

import fonts.TypefaceStyles

import graphics.withAlpha
import resources.customTextColor

open class TextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        applyFontFromAttributes(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyFontFromAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyFontFromAttributes(context, attrs, defStyle)
    }

    /**
     * Always apply the default typography for the type of text this text view represents (regular, bold, italic, etc.).
     */
    open val alwaysApplyDefaultFontFirst: Boolean
        get() = false

    /**
     * With no attributes the default font is always applied. With attributes, it is applied either
     * first, when alwaysApplyDefaultFontFirst is true, or afterwards only when no fontFamily is
     * set. So it never runs twice in one call.
     */
    @SuppressLint("PrivateResource", "CustomViewStyleable")
    fun applyFontFromAttributes(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) {
        if (attrs == null)
            applyDefaultFont()
        else {
            if (alwaysApplyDefaultFontFirst)
                applyDefaultFont()

            // Reads the AppCompatTextView attributes with defStyle as the default style attribute.
            // The TypedArray is recycled after its single hasValue check.
            val a = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyle, 0)

            if (!a.hasValue(R.styleable.AppCompatTextView_fontFamily) && !alwaysApplyDefaultFontFirst)
                applyDefaultFont()

            a.recycle()
        }

        applyTextWhitelabelWithDefaults(this, context)
    }

    override fun setTextColor(color: Int) {
        // Keep the requested alpha but use the custom text colour when the colours match
        val textColor = context?.let { customTextColor(it) }
        if (textColor != null && isSameRgb(textColor, color))
            super.setTextColor(withAlpha(textColor, color shr 24 and 0xff))
        else
            super.setTextColor(color)
    }

    open fun applyDefaultFont() {
        // Maps the current typeface's bold and italic flags to a TypefaceStyles constant, and uses
        // NORMAL when no typeface is set. Subclasses may override this mapping.
        TypefaceStyles.applyStyle(this, typeface.let {
            if (it == null)
                TypefaceStyles.NORMAL
            else {
                when {
                    it.isBold && it.isItalic -> TypefaceStyles.BOLD_ITALIC
                    it.isBold -> TypefaceStyles.BOLD
                    it.isItalic -> TypefaceStyles.ITALIC
                    else -> TypefaceStyles.NORMAL
                }
            }
        })
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // On a press while a range is selected, the text is kept in a local, cleared and set
        // again, so the selection is dropped before the touch is dispatched. The local copy is
        // needed because setText(null) would otherwise lose the text.
        if (selectionStart != selectionEnd && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val text = text
            setText(null)
            setText(text)
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Because || binds more loosely than &&, the else branch runs only for Spannable text with
        // a negative bound. For example, selStart -1 and selEnd 3 on "hello" ends up selecting 0
        // to 5.
        if (selStart >= 0 && selEnd >= 0 || text !is Spannable)
            super.onSelectionChanged(selStart, selEnd)
        else {
            // Negative selection bounds: select the whole text instead
            Selection.setSelection(text as Spannable, 0, text.length)
        }
    }

}
