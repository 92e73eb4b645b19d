package u6

import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.topPadding

/** Anko's view property setters under their shortened names */
object f_2 {
    /** Sets [view]'s background colour ([backgroundColor]) */
    @JvmStatic
    fun e(view: View, @ColorInt color: Int) {
        view.backgroundColor = color
    }

    /** Sets [view]'s background colour from a colour resource ([backgroundColorResource]) */
    @JvmStatic
    fun f(view: View, @ColorRes id: Int) {
        view.backgroundColorResource = id
    }

    /** Sets [view]'s top padding ([topPadding]) */
    @JvmStatic
    fun h(view: View, px: Int) {
        view.topPadding = px
    }

    /** Sets [view]'s image from a drawable resource ([imageResource]) */
    @JvmStatic
    fun k(view: ImageView, @DrawableRes id: Int) {
        view.imageResource = id
    }
}
