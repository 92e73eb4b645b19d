@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.BoolRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

// Resources looked up by name

/** The id of the resource of [type] (`"string"`, `"drawable"`, `"id"` …) named [name], or 0 when there is none. */
fun resourceId(name: String, type: String): Int = identifier(name, type, appContext)

/** The id of the resource of [type] this string names, or 0 when there is none. */
@JvmName("resourceIdOf")
fun String.resourceId(type: String): Int = identifier(this, type, appContext)

/**
 * The id of the resource of [type] named [name] in the package of [context], or 0. Java callers pass
 * the default-argument mask of the Kotlin call they stand for: bit 1 set leaves [context] at its
 * default, the app.
 */
fun getIdentifier(name: String, type: String, context: Context?, defaultsMask: Int): Int =
    identifier(name, type, if (defaultsMask and 2 != 0) null else context)

/** As [getIdentifier], under the name other Java callers use. */
fun getResourceId(name: String, type: String, context: Context?, defaultsMask: Int): Int =
    getIdentifier(name, type, context, defaultsMask)

/** The string resource named by this string (of [type], normally `"string"`), or this string when there is none. */
fun String.getStringResourceByName(type: String): String =
    identifier(this, type, appContext).takeIf { it != 0 }?.let { appResources.getString(it) } ?: this

private fun identifier(name: String, type: String, context: Context?): Int {
    val from = context ?: appContext
    return from.resources.getIdentifier(name, type, from.packageName)
}

// Drawables

/** The drawable resource [id], as the app's theme resolves it. */
fun drawable(@DrawableRes id: Int): Drawable = drawableIn(appContext, id)

/** The drawable resource [id], as the theme of [source] (a context, view or fragment) resolves it. */
fun drawable(source: Any?, @DrawableRes id: Int): Drawable = drawableIn(contextOf(source), id)

/** The drawable resource [id], as this context's theme resolves it. */
@JvmName("drawableOf")
fun Context.drawable(@DrawableRes id: Int): Drawable = drawableIn(this, id)

/** The drawable resource [id], as the theme of this view's context resolves it. */
@JvmName("drawableOf")
fun View.drawable(@DrawableRes id: Int): Drawable = drawableIn(context, id)

/** The drawable resource [id], as the theme of this fragment's context resolves it. */
@JvmName("drawableOf")
fun Fragment.drawable(@DrawableRes id: Int): Drawable = drawableIn(requireContext(), id)

private fun drawableIn(context: Context, @DrawableRes id: Int): Drawable =
    AppCompatResources.getDrawable(context, id) ?: throw Resources.NotFoundException("Drawable resource 0x${Integer.toHexString(id)}")

// Values

/** The integer resource [id]. */
fun integer(@IntegerRes id: Int): Int = appResources.getInteger(id)

/** The boolean resource [id]. */
@JvmName("getBool")
fun bool(@BoolRes id: Int): Boolean = appResources.getBoolean(id)

// Colours as text

/** [color] as `#RRGGBB` (its alpha left out), as HTML and the colour fields take it. */
fun toHexColor(@ColorInt color: Int): String = String.format("#%06X", 0xFFFFFF and color)

/** This colour as `#RRGGBB` (its alpha left out). */
@JvmName("hexColorOf")
fun @receiver:ColorInt Int.toHexColor(): String = toHexColor(this)

/** This colour as `#RRGGBB` (its alpha left out). */
val @receiver:ColorInt Int.hexColor: String
    get() = toHexColor(this)

/** The id of the tab layout (`tl`) in the app's pager layouts, looked up by name; 0 when there is none. */
fun defaultTabLayoutId(source: Any?): Int = identifier("tl", "id", contextOf(source))
