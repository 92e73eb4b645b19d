@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

/** [dp] density-independent pixels in pixels of this screen, rounded. */
@JvmName("dpToPx")
fun dp(dp: Int): Int = dpToPixels(dp.toFloat()).roundToInt()

/** [dp] density-independent pixels in pixels of this screen. */
fun dp(dp: Float): Float = dpToPixels(dp)

/** These density-independent pixels in pixels of this screen, rounded. */
val Int.dp: Int
    get() = dpToPixels(toFloat()).roundToInt()

/** These density-independent pixels in pixels of this screen. */
val Float.dp: Float
    get() = dpToPixels(this)

/** These density-independent pixels in pixels of this screen, rounded. */
@JvmName("dpOf")
fun Int.dp(): Int = dpToPixels(toFloat()).roundToInt()

/** These density-independent pixels in pixels of this screen, not rounded. */
val Int.dpToFloat: Float
    get() = dpToPixels(toFloat())

/** [sp] scale-independent pixels (they follow the user's font size) in pixels of this screen. */
fun sp(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics)

/** These pixels in density-independent pixels of this screen. */
fun Number.toDp(): Float = toFloat() / displayMetrics.density

private fun dpToPixels(dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)

/** The dimension resource [id] in whole pixels of this screen. */
@JvmName("getDimen")
fun dimen(@DimenRes id: Int): Int = appResources.getDimensionPixelSize(id)

/** The dimension resource this id names, in whole pixels of this screen. */
val @receiver:DimenRes Int.dimen: Int
    @JvmName("dimenOf") get() = appResources.getDimensionPixelSize(this)

/** The spacing between the cells of a grid, in pixels. */
fun defaultSpacing(source: Any?): Int = contextOf(source).resources.getDimensionPixelSize(R.dimen.mtrl_card_spacing)

/** The resting elevation of an app bar or toolbar, in pixels. */
val appBarElevation: Float
    get() = appResources.getDimension(R.dimen.design_appbar_elevation)

/** The resting elevation of an app bar or toolbar, in pixels. */
fun appBarElevation(): Float = appBarElevation

/** The display metrics of the app's resources. */
val displayMetrics: DisplayMetrics
    get() = appResources.displayMetrics

/** The display metrics of the app's resources. */
fun displayMetrics(): DisplayMetrics = displayMetrics

/** The configuration of the app's resources. */
val currentConfiguration: Configuration
    get() = appResources.configuration

/** The orientation of the app's configuration: [Configuration.ORIENTATION_PORTRAIT] or landscape. */
val deviceOrientation: Int
    get() = currentConfiguration.orientation

/** Whether the app is laid out in portrait. */
fun isPortrait(): Boolean = deviceOrientation != Configuration.ORIENTATION_LANDSCAPE

/** Whether the app is laid out right to left. */
val isRtl: Boolean
    get() = currentConfiguration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/** Whether the screen is a tablet's (the `is_tablet` resource of its size class). */
val isTablet: Boolean
    get() = appResources.getBoolean(R.bool.is_tablet)

/** Whether the app runs on a Chromebook (Android apps there run in ARC). */
val isChromebook: Boolean
    get() = appContext.packageManager.hasSystemFeature("org.chromium.arc.device_management") ||
        appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_PC)

/**
 * The size of the screen in pixels: with [real] the whole display, else the part the app may draw
 * on. Given an [orientation], width and height are swapped to match it.
 */
fun Context.displaySize(real: Boolean = false, orientation: Int? = null): Point {
    val size = Point()
    val display = (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay

    when {
        display == null -> size.set(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        real -> @Suppress("DEPRECATION") display.getRealSize(size)
        else -> @Suppress("DEPRECATION") display.getSize(size)
    }

    return size.oriented(orientation)
}

/**
 * The size of the screen in pixels as this configuration describes it (the part the app may draw
 * on, or with [real] the whole display). Given an [orientation], width and height are swapped to
 * match it.
 */
fun Configuration.displaySize(real: Boolean = false, orientation: Int? = null): Point =
    if (real)
        appContext.displaySize(true, orientation)
    else {
        val density = densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
        Point((screenWidthDp * density).roundToInt(), (screenHeightDp * density).roundToInt()).oriented(orientation)
    }

/**
 * The size of the screen in pixels (with [real] the whole display). Given an [orientation], width
 * and height are swapped to match it.
 */
fun DisplayMetrics.displaySize(real: Boolean = false, orientation: Int? = null): Point =
    if (real) appContext.displaySize(true, orientation) else Point(widthPixels, heightPixels).oriented(orientation)

/** The size of the screen in pixels, as [Context.displaySize] for [source]'s context. */
fun displaySize(source: Any? = null, real: Boolean = false, orientation: Int? = null): Point =
    contextOf(source).displaySize(real, orientation)

/** The width of the screen in pixels, as the app may draw on it. */
fun displayWidth(source: Any?): Int = displaySize(source).x

private fun Point.oriented(orientation: Int?): Point = when {
    orientation == Configuration.ORIENTATION_PORTRAIT && x > y -> Point(y, x)
    orientation == Configuration.ORIENTATION_LANDSCAPE && y > x -> Point(y, x)
    else -> this
}
