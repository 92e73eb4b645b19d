package helpers

import android.view.View
import androidx.core.view.ViewCompat
import resources.appBarElevation
import resources.dp

/** Raises this view to the app bar's elevation when [raised], else lays it flat. */
fun View.elevation(raised: Boolean) = ViewCompat.setElevation(this, if (raised) appBarElevation else 0f)

/** Gives this view the low elevation of a card resting over the content (2dp) when [resting], else none. */
fun View.elevationResting(resting: Boolean) = ViewCompat.setElevation(this, if (resting) dp(2f) else 0f)
