package ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import resources.attributeColor
import resources.color

/**
 * Tints this view with [color]: an image view's image, a material button's icon and text, a text
 * view's text and compound drawables, any other view's background.
 */
fun View.tint(@ColorInt color: Int) {
    val tintList = ColorStateList.valueOf(color)

    when (this) {
        is ImageView -> ImageViewCompat.setImageTintList(this, tintList)
        is MaterialButton -> {
            iconTint = tintList
            setTextColor(tintList)
        }
        is TextView -> {
            setTextColor(tintList)
            TextViewCompat.setCompoundDrawableTintList(this, tintList)
        }
        else -> ViewCompat.setBackgroundTintList(this, tintList)
    }
}

/** [View.tint] with the view as first argument */
@JvmName("tintView")
fun tint(view: View, @ColorInt color: Int) = view.tint(color)

/** Tints this view's background with [color] */
fun View.setBackgroundTint(@ColorInt color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

/** The colour this image view is tinted with, 0 when it has no tint */
@get:ColorInt
val ImageView.tintColor: Int
    get() = ImageViewCompat.getImageTintList(this)?.defaultColor ?: 0

/**
 * A copy of this drawable tinted with [color]. The drawable is mutated first, so other users of the
 * same resource keep their colours.
 */
fun Drawable.tinted(@ColorInt color: Int): Drawable =
    DrawableCompat.wrap(mutate()).also { DrawableCompat.setTint(it, color) }

/** [Drawable.tinted] with the drawable as first argument */
@JvmName("tintedDrawable")
fun tinted(drawable: Drawable, @ColorInt color: Int): Drawable = drawable.tinted(color)

/** [Drawable.tinted] of a drawable that may be null */
fun Drawable?.tintedOrNull(@ColorInt color: Int): Drawable? = this?.tinted(color)

/** The drawable [id] ready to be tinted: a mutated copy, so tinting it leaves the shared one alone */
fun Context.getTintedDrawable(@DrawableRes id: Int): Drawable? = AppCompatResources.getDrawable(this, id)?.mutate()

/** Tints the icon of each item of this menu with [color] */
fun Menu.tintIcons(@ColorInt color: Int) {
    for (i in 0 until size())
        getItem(i).run { icon = icon?.tinted(color) }
}

/** The tint of a highlighted icon under this view: the theme's accent colour */
@get:ColorInt
val View.defaultTint: Int
    get() = context.attributeColor(android.R.attr.colorAccent)

/** The colour resource [id] as a tint for icons under this view */
@ColorInt
fun View.tintFor(@ColorRes id: Int): Int = context.color(id)

/** The tint of normal (not highlighted) icons in this fragment: the theme's control colour */
@get:ColorInt
val Fragment.iconTint: Int
    get() = requireContext().attributeColor(android.R.attr.colorControlNormal)
