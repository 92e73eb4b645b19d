package ui

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/** [Context.getTintedDrawable] of a context that may be gone: null without one */
@JvmName("getTintedDrawableOrNull")
fun Context?.getTintedDrawable(@DrawableRes id: Int): Drawable? = this?.getTintedDrawable(id)
