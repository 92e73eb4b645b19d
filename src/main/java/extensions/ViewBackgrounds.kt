package extensions

import android.view.View
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment

/** Sets this view's background to [color]: the colour a web view shows until its page draws */
fun View.applyBackgroundColor(@ColorInt color: Int) = setBackgroundColor(color)

/** The url this fragment was given in its argument "url", if any */
fun Fragment.urlArgument(): String? = arguments?.getString("url")
