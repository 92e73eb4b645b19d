package fragment

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * Drops the result the activity of [fragment] was to return so far (back to "cancelled" with no
 * data), before the screen sets the one the user just chose.
 */
fun clearResult(fragment: Fragment) {
    fragment.activity?.setResult(Activity.RESULT_CANCELED, null)
}
