package views

import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Colours the text of [view] with the colour resource [colorRes] */
fun setTextColorRes(view: TextView, @ColorRes colorRes: Int) =
    view.setTextColor(ContextCompat.getColor(view.context, colorRes))
