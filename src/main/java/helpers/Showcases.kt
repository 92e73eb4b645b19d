package helpers

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import com.dorderio.core.util.TapTargetAction
import f0.ShowcaseUtils
import showcase.ShowcaseTarget

/** A showcase target pointing at this view, titled [titleRes] and described by [descriptionRes]. */
@JvmName("tapTargetOn")
fun View.tapTarget(@StringRes titleRes: Int, @StringRes descriptionRes: Int): ShowcaseTarget =
    ShowcaseUtils.createShowcaseTarget(this, titleRes, descriptionRes)

/** A showcase target pointing at [view]; see [View.tapTarget]. */
fun tapTarget(view: View, @StringRes titleRes: Int, @StringRes descriptionRes: Int): ShowcaseTarget =
    view.tapTarget(titleRes, descriptionRes)

/** Whether the showcase kept under [prefsKeyRes] is still to be shown; see [ShowcaseUtils.shouldShowcase]. */
fun shouldShowcase(@StringRes prefsKeyRes: Int): Boolean = ShowcaseUtils.shouldShowcase(prefsKeyRes)

/**
 * Shows the showcase of [target] in this screen unless the one kept under [prefsKeyRes] was seen;
 * [onAction] gets what closed it. See [ShowcaseUtils.showShowcase].
 */
fun Activity.showcase(
    target: ShowcaseTarget,
    @StringRes prefsKeyRes: Int,
    tracking: Boolean = false,
    cancelable: Boolean = false,
    onAction: ((TapTargetAction) -> Unit)? = null
): Boolean = ShowcaseUtils.showShowcase(this, target, prefsKeyRes, tracking, cancelable, false, onAction)
