package ui

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import f0.ShowcaseUtils
import showcase.ShowcaseTarget

/*
 * The showcase calls of the screens: a hint pointing once at a control ([ShowcaseUtils]).
 */

/** A showcase target pointing at this view, titled [titleRes], without a description */
fun View.showcaseTarget(@StringRes titleRes: Int): ShowcaseTarget =
    ShowcaseTarget(context.getString(titleRes), null).apply { view = this@showcaseTarget }

/**
 * Shows the showcase of [target] over this activity unless the one kept under [prefsKeyRes] was
 * seen already ([ShowcaseUtils.showShowcase]). [cancelable] or [dismissOnTouch] let a tap anywhere
 * close it. The showcase always dims the screen around the target, which it shows uncoloured, so
 * [overlay] and [tintTarget] ask for what it does anyway. Returns whether it is shown.
 */
fun Activity.showShowcase(
    target: ShowcaseTarget,
    @StringRes prefsKeyRes: Int,
    cancelable: Boolean = false,
    dismissOnTouch: Boolean = false,
    overlay: Boolean = true,
    tintTarget: Boolean = false
): Boolean = ShowcaseUtils.showShowcase(this, target, prefsKeyRes, cancelable = cancelable, dismissOnTouch = dismissOnTouch)

/** [Activity.showShowcase] over this fragment's activity; false while it has none */
fun Fragment.showShowcase(
    target: ShowcaseTarget,
    @StringRes prefsKeyRes: Int,
    cancelable: Boolean = false,
    dismissOnTouch: Boolean = false,
    overlay: Boolean = true,
    tintTarget: Boolean = false
): Boolean = activity?.showShowcase(target, prefsKeyRes, cancelable, dismissOnTouch, overlay, tintTarget) ?: false
