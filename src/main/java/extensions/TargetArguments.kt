package extensions

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Gives this screen the view of its activity it belongs with, by id, as its "argTargetViewId"
 * argument: the screen finds it again after the activity is recreated.
 */
fun Fragment.setTarget(view: View) {
    args.putInt("argTargetViewId", view.id)
}
