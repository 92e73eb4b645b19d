@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

/**
 * The brand colour of the company the app is whitelabelled for, or null while it shows its own
 * colours. Whoever loads the active company's branding sets it; the theme colours below follow it.
 */
@ColorInt
var brandColor: Int? = null

// Colour resources

/** The colour resource [id], as the app's theme resolves it. */
@ColorInt
fun color(@ColorRes id: Int): Int = ContextCompat.getColor(appContext, id)

/** The colour resource [id], as the theme of [source] (a context, view or fragment) resolves it. */
@ColorInt
fun color(source: Any?, @ColorRes id: Int): Int = ContextCompat.getColor(contextOf(source), id)

/** The colour resource [id], as this context's theme resolves it. */
@ColorInt
@JvmName("colorOf")
fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/** The colour resource [id], as the theme of this view's context resolves it. */
@ColorInt
@JvmName("colorOf")
fun View.color(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/** The colour resource [id], as the theme of this fragment's context resolves it. */
@ColorInt
@JvmName("colorOf")
fun Fragment.color(@ColorRes id: Int): Int = ContextCompat.getColor(contextOf(this), id)

// Theme attributes

/** The colour the theme of [source] gives attribute [attr], or [default] when it gives none. */
@ColorInt
@JvmOverloads
fun attributeColor(source: Any?, @AttrRes attr: Int, @ColorInt default: Int = 0): Int =
    contextOf(source).attributeColorOrNull(attr) ?: default

/** The colour this context's theme gives attribute [attr], or [default] when it gives none. */
@ColorInt
@JvmOverloads
@JvmName("getAttributeColor")
fun Context.attributeColor(@AttrRes attr: Int, @ColorInt default: Int = 0): Int = attributeColorOrNull(attr) ?: default

/** The colour the theme of this fragment's context gives attribute [attr], or [default]. */
@ColorInt
@JvmName("attributeColorOf")
fun Fragment.attributeColor(@AttrRes attr: Int, @ColorInt default: Int = 0): Int =
    contextOf(this).attributeColorOrNull(attr) ?: default

/** The drawable this context's theme gives attribute [attr], or null when it gives none. */
fun Context.attributeDrawable(@AttrRes attr: Int): Drawable? {
    val value = TypedValue()

    if (!theme.resolveAttribute(attr, value, true))
        return null

    return if (value.resourceId != 0) ContextCompat.getDrawable(this, value.resourceId)
    else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) ColorDrawable(value.data)
    else null
}

private fun Context.attributeColorOrNull(@AttrRes attr: Int): Int? {
    val value = TypedValue()

    if (!theme.resolveAttribute(attr, value, true))
        return null

    return when {
        value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT -> value.data
        value.resourceId != 0 -> try {
            ContextCompat.getColorStateList(this, value.resourceId)?.defaultColor
        } catch (e: Resources.NotFoundException) {
            // Not a colour but a drawable (a window background, say): its colour when it is plain
            (ContextCompat.getDrawable(this, value.resourceId) as? ColorDrawable)?.color
        }
        else -> null
    }
}

private fun Context?.orApp(): Context = this ?: appContext

// The theme's own colours (before any whitelabelling)

/** The primary colour of the theme of [source], whatever brand colour is set. */
@ColorInt
fun themePrimaryColor(source: Any?): Int = contextOf(source).themePrimary()

/** The accent colour of this context's theme, whatever brand colour is set. */
@get:ColorInt
val Context?.defaultAccentColor: Int
    get() = orApp().themeAccent()

private fun Context.themePrimary(): Int = attributeColorOrNull(R.attr.colorPrimary) ?: ContextCompat.getColor(this, R.color.primary)

private fun Context.themeAccent(): Int = attributeColorOrNull(R.attr.colorAccent) ?: ContextCompat.getColor(this, R.color.accent)

private fun Context.themeOnPrimary(): Int = attributeColorOrNull(R.attr.colorOnPrimary) ?: contrastColor(themePrimary())

// Whitelabel

/** The brand colour when the app is whitelabelled, else null. */
@ColorInt
fun whitelabel(source: Any?): Int? = brandColor

/** Whether the app is whitelabelled for a company's brand colour. */
val isWhitelabel: Boolean
    get() = brandColor != null

/** Whether the app is whitelabelled for a company's brand colour; see [isWhitelabel]. */
fun isWhiteLabel(): Boolean = isWhitelabel

/** The primary colour: the brand colour when the app is whitelabelled, else the theme's. */
@get:ColorInt
val Context?.whitelabelColor: Int
    get() = orApp().brandPrimary()

/** The theme's own primary colour, the one [whitelabelColor] replaces. */
@get:ColorInt
val Context.originalColor: Int
    get() = themePrimary()

/** The colour that reads on [whitelabelColor] (ripples, icons, text on the brand colour). */
@get:ColorInt
val Context.whitelabelRippleColor: Int
    get() = brandColor?.let { contrastColor(it) } ?: themeOnPrimary()

/** The theme's own colour on primary, the one [whitelabelRippleColor] replaces. */
@get:ColorInt
val Context.originalRippleColor: Int
    get() = themeOnPrimary()

/** [whitelabelRippleColor] for the context of [view]. */
@ColorInt
fun whitelabelRippleOf(view: View): Int = view.context.whitelabelRippleColor

/** The tint for search fields when the app is whitelabelled, else null (the default look stays). */
val Context.whitelabelSearchTint: Int?
    get() = brandColor

/** The colour of text when the app is whitelabelled, else null (text keeps its colours). */
val Context.whitelabelTextColor: Int?
    get() = brandColor

/** The colour of text when the app is whitelabelled, else null (text keeps its colours). */
fun customTextColor(context: Context): Int? = context.whitelabelTextColor

private fun Context.brandPrimary(): Int = brandColor ?: themePrimary()

private fun Context.brandAccent(): Int = brandColor ?: themeAccent()

// Accent

/** The accent colour of [source] (a context, view or fragment; the app's when null). */
@ColorInt
fun accentColor(source: Any? = null): Int = contextOf(source).brandAccent()

/** The accent colour of this context: the brand colour when the app is whitelabelled. */
@ColorInt
@JvmName("accentColorOf")
fun Context?.accentColor(): Int = orApp().brandAccent()

/** The accent colour of this fragment's context: the brand colour when the app is whitelabelled. */
@ColorInt
fun Fragment.accentColor(): Int = contextOf(this).brandAccent()

/** The accent colour of this context (the brand colour when the app is whitelabelled). */
@get:ColorInt
val Context?.accentColor: Int
    get() = orApp().brandAccent()

/** Black or white, whichever reads on the accent colour of [source]. */
@ColorInt
fun accentContrastColor(source: Any?): Int = contrastColor(contextOf(source).brandAccent())

// Primary

/** The primary colour of [source]: the brand colour when the app is whitelabelled. */
@ColorInt
fun primaryColor(source: Any? = null): Int = contextOf(source).brandPrimary()

/** The primary colour of this context: the brand colour when the app is whitelabelled. */
@ColorInt
fun Context.primaryColor(): Int = brandPrimary()

/** The primary colour of the app's theme: the brand colour when the app is whitelabelled. */
@get:ColorInt
val primaryColor: Int
    get() = appContext.brandPrimary()

/** The primary colour of this context (the brand colour when whitelabelled), for Java callers. */
@get:ColorInt
val Context?.themeColor: Int
    get() = orApp().brandPrimary()

/** The primary colour of this view's context (the brand colour when whitelabelled). */
@get:ColorInt
val View.themeColor: Int
    @JvmName("themeColorOf") get() = context.brandPrimary()

/** The secondary colour of the theme of [source]. */
@ColorInt
fun secondaryColor(source: Any?): Int = contextOf(source).let { it.attributeColorOrNull(R.attr.colorSecondary) ?: it.brandAccent() }

/** The colour on primary of the theme of [source]. */
@get:ColorInt
val Fragment.colorOnPrimary: Int
    get() = contextOf(this).themeOnPrimary()

/** The colour of app bars in the theme of [source]. */
@ColorInt
fun appBarColor(source: Any? = null): Int =
    contextOf(source).let { it.attributeColorOrNull(R.attr.colorPrimarySurface) ?: it.brandPrimary() }

// Backgrounds and foregrounds

/** The background colour of the theme of [source] (`android:colorBackground`). */
@ColorInt
fun backgroundColor(source: Any? = null): Int = contextOf(source).background()

/** The background colour of this context's theme (`android:colorBackground`). */
@ColorInt
fun Context.backgroundColor(): Int = background()

/** The background colour of this fragment's theme (`android:colorBackground`). */
@get:ColorInt
val Fragment.backgroundColor: Int
    @JvmName("backgroundColorOf") get() = contextOf(this).background()

/** The surface colour (cards, sheets) of the theme of [source]. */
@ColorInt
fun surfaceColor(source: Any?): Int = contextOf(source).let { it.attributeColorOrNull(R.attr.colorSurface) ?: it.background() }

/** The colour of text and icons on the background of the theme of [context]. */
@ColorInt
fun foregroundColor(context: Context?): Int = context.orApp().foreground()

private fun Context.background(): Int =
    attributeColorOrNull(android.R.attr.colorBackground) ?: if (isDarkTheme(this)) Color.BLACK else Color.WHITE

private fun Context.foreground(): Int =
    attributeColorOrNull(R.attr.colorOnBackground) ?: textPrimary()

// Text and icons

/** The primary text colour of the theme of [source]. */
@ColorInt
fun textColor(source: Any?): Int = contextOf(source).textPrimary()

/** The primary text colour of this context's theme. */
@ColorInt
fun Context.textColor(): Int = textPrimary()

/** The secondary text colour of the theme of [source]. */
@ColorInt
fun textColorSecondary(source: Any?): Int = contextOf(source).textSecondary()

/** The secondary text colour of this context's theme. */
@ColorInt
fun Context.textColorSecondary(): Int = textSecondary()

/** The secondary text colour of this view's theme. */
@get:ColorInt
val View.secondaryTextColor: Int
    get() = context.textSecondary()

private fun Context.textPrimary(): Int =
    attributeColorOrNull(android.R.attr.textColorPrimary) ?: if (isDarkTheme(this)) Color.WHITE else Color.BLACK

private fun Context.textSecondary(): Int =
    attributeColorOrNull(android.R.attr.textColorSecondary) ?: ColorUtils.setAlphaComponent(textPrimary(), 0x8A)

/** The colour of active icons in the theme of [source]. */
@ColorInt
fun iconColor(source: Any? = null): Int = contextOf(source).iconActive()

/** The colour of active icons in this context's theme. */
@ColorInt
fun Context?.iconColor(): Int = orApp().iconActive()

/** The colour of active icons in this fragment's theme. */
@get:ColorInt
val Fragment.iconColor: Int
    get() = contextOf(this).iconActive()

/** The colour of active icons in this context's theme. */
@get:ColorInt
val Context.iconColor: Int
    @JvmName("iconColorOf") get() = iconActive()

/** The colour of inactive (unselected) icons in the theme of [source]. */
@ColorInt
fun unselectedColor(source: Any?): Int = contextOf(source).let { it.attributeColorOrNull(R.attr.iconInactive) ?: ContextCompat.getColor(it, R.color.iconInactive) }

/**
 * The colour of the icons of the action bar of [source] when the app is whitelabelled (what reads on
 * the brand colour), else null: the theme's own colours stay.
 */
@ColorInt
fun actionBarIconColor(source: Any?): Int? = brandColor?.let { contrastColor(it) }

private fun Context.iconActive(): Int = attributeColorOrNull(R.attr.iconActive) ?: ContextCompat.getColor(this, R.color.iconActive)

/** Black or white, whichever reads better on [color]. */
@ColorInt
private fun contrastColor(@ColorInt color: Int): Int =
    if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE

// Dark theme

/** Whether [source] (a context, view or fragment; the app when null) shows the dark theme. */
fun isDarkTheme(source: Any? = null): Boolean =
    contextOf(source).resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/** Whether this context shows the dark theme. */
val Context.isDarkTheme: Boolean
    @JvmName("isDarkThemeOf") get() = isDarkTheme(this)

/** Whether this fragment shows the dark theme. */
val Fragment.isDarkTheme: Boolean
    @JvmName("isDarkThemeOf") get() = isDarkTheme(this)

/** Whether this fragment shows the dark theme. */
@JvmName("isDarkThemeIn")
fun Fragment.isDarkTheme(): Boolean = isDarkTheme(this)

/** Whether the light theme is forced whatever the system's setting. */
fun isLightThemeForced(source: Any?): Boolean = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO

/** Whether the window of [source]'s activity, or its theme, makes the navigation bar translucent. */
fun hasTranslucentNavigation(source: Any?): Boolean {
    var context: Context? = contextOf(source)

    while (context is ContextWrapper && context !is Activity)
        context = context.baseContext

    val flags = (context as? Activity)?.window?.attributes?.flags ?: 0

    @Suppress("DEPRECATION")
    if (flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0)
        return true

    val value = TypedValue()
    return contextOf(source).theme.resolveAttribute(android.R.attr.windowTranslucentNavigation, value, true) &&
        value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0
}
