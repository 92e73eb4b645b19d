package f0

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import analytics.Analytics
import com.dorderio.core.util.TapTargetAction
import com.dorderio.flyers.R
import common.defaultPrefs
import common.getBoolean
import common.put
import showcase.ShowcaseTarget
import showcase.ShowcaseView

/**
 * The showcases: hints that point at a control once ([ShowcaseView]). Each is kept under a
 * preference key (a string resource), set once the showcase was seen, so that it isn't shown again;
 * a showcase without a key (0) is shown each time it is asked for.
 */
object ShowcaseUtils {

    /** A target pointing at [view], titled [titleRes] and described by [descriptionRes]. */
    @JvmStatic
    fun createShowcaseTarget(view: View, @StringRes titleRes: Int, @StringRes descriptionRes: Int): ShowcaseTarget =
        ShowcaseTarget(view.context.getString(titleRes), view.context.getString(descriptionRes)).apply { this.view = view }

    /** Whether the showcase kept under [prefsKeyRes] is still to be shown (always for 0). */
    @JvmStatic
    fun shouldShowcase(@StringRes prefsKeyRes: Int): Boolean =
        prefsKeyRes == 0 || !defaultPrefs().getBoolean(prefsKeyRes, false)

    /**
     * Whether the pages showcase was seen while the editor showed the layout [layoutId] (0 is no
     * layout of its own, for which it never was).
     */
    @JvmStatic
    fun isPagesPanelShown(layoutId: Int): Boolean =
        layoutId != 0 && !shouldShowcase(R.string.prefsShowcaseEditorPages)

    /**
     * Shows the showcase of [target] over [activity] unless the one kept under [prefsKeyRes] was
     * seen already, and keeps it as seen. [dismissTapTargetAction] gets what the user did to close
     * it; with [tracking] that goes to the analytics too. [cancelable] or [dismissOnTouch] let a tap
     * anywhere close it. Returns whether it is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun showShowcase(
        activity: Activity,
        target: ShowcaseTarget,
        @StringRes prefsKeyRes: Int,
        tracking: Boolean = false,
        cancelable: Boolean = false,
        dismissOnTouch: Boolean = false,
        dismissTapTargetAction: ((TapTargetAction) -> Unit)? = null
    ): Boolean {
        if (activity.isFinishing || !shouldShowcase(prefsKeyRes))
            return false
        val decor = activity.window?.decorView as? ViewGroup ?: return false
        if (prefsKeyRes != 0)
            defaultPrefs().put(prefsKeyRes, true)
        val name = if (prefsKeyRes != 0) activity.getString(prefsKeyRes) else target.title.toString()
        val showcase = ShowcaseView(activity, target, cancelable, dismissOnTouch) { action ->
            if (tracking)
                Analytics.logEvent("Showcase", mapOf("showcase" to name, "action" to action.name))
            dismissTapTargetAction?.invoke(action)
        }
        decor.addView(showcase, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return true
    }
}
