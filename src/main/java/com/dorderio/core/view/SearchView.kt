/*
 * Restyles the inner query field of the AppCompat search view from each constructor. It clears the
 * field's parent background and installs a per-state underline tinted with the whitelabel search
 * tint, or the stock background when there is none. It then applies a font for the field's
 * typeface style, text whitelabel colours and a suggestion threshold. Any Throwable is logged and
 * returned instead of thrown, so construction goes on. null means success or that no field was
 * found.
 */
package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.R
import androidx.core.content.res.ResourcesCompat
import com.dorderio.core.util.applyTextWhitelabel
import graphics.withAlpha
import logging.log
import logging.logException as report
import com.dorderio.flyers.R.attr as AttrIds
import com.dorderio.flyers.R.drawable as DrawableRes2
import com.dorderio.flyers.R.id as IdRes2
import resources.drawable as drawableFor
import resources.attributeColor as themeColor
import resources.whitelabelSearchTint
import fonts.TypefaceStyles
import ui.tinted

open class SearchView : androidx.appcompat.widget.SearchView {

  constructor(context: Context) : super(context) {
    applyWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    applyWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    applyWhitelabel(context)
  }

  /**
   * The field found by the last applyWhitelabel call; null until one is found.
   */
  var autoComplete: SearchAutoComplete? = null
    private set

  @SuppressLint("PrivateResource", "RestrictedApi")
  fun applyWhitelabel(context: Context): Throwable? = try {
    (findViewById<View>(IdRes2.search_src_text) as? SearchAutoComplete)?.let { autoComplete ->
      this.autoComplete = autoComplete
      (autoComplete.parent as View).setBackgroundResource(0)

      // States match first-first. Focused or activated enabled fields get the tint, other enabled
      // fields get the iconInactive colour, and disabled fields get that colour with alpha set to
      // 31. The lambda ends in an assignment, so it yields Unit and the elvis runs only when the
      // tint is null.
      context.whitelabelSearchTint?.let { tint ->
        autoComplete.background = StateListDrawable().apply {
          addState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
              context.drawableFor(DrawableRes2.abc_textfield_search_activated_mtrl_alpha).tinted(tint)
          )
          addState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_activated),
              context.drawableFor(DrawableRes2.abc_textfield_search_activated_mtrl_alpha).tinted(tint)
          )
          addState(intArrayOf(android.R.attr.state_enabled),
              context.drawableFor(DrawableRes2.abc_textfield_search_default_mtrl_alpha).tinted(context.themeColor(AttrIds.iconInactive))
          )
          addState(intArrayOf(),
              context.drawableFor(DrawableRes2.abc_textfield_search_default_mtrl_alpha).tinted(context.themeColor(AttrIds.iconInactive).withAlpha(31))
          )
        }
      } ?: autoComplete.setBackgroundResource(R.drawable.abc_textfield_search_material)

      val typeface = autoComplete.typeface
      // Same style mapping as Button, but it falls back to TypefaceStyles.NORMAL, and a failed
      // load leaves the typeface unchanged with no bold fallback.
      val resId = when {
        typeface == null -> TypefaceStyles.NORMAL
        typeface.isBold && typeface.isItalic -> TypefaceStyles.BOLD_ITALIC
        typeface.isBold -> TypefaceStyles.BOLD
        typeface.isItalic -> TypefaceStyles.ITALIC
        else -> TypefaceStyles.NORMAL
      }
      if (resId != 0) autoComplete.context?.let { context ->
        fun Context.loadFont(resId: Int) =
          try {
            ResourcesCompat.getFont(this@loadFont, resId)
          } catch (e: Exception) {
            report(Exception("Could not load font $resId", e))
            null
          }

        context.loadFont(resId)?.let(autoComplete::setTypeface)
      }

      autoComplete.applyTextWhitelabel(context, textSelectionColors = true)

      // Suggestions appear from the first typed character.
      autoComplete.threshold = 1
    }
    null
  } catch (t: Throwable) {
    log(6, t)
    t
  }
}
