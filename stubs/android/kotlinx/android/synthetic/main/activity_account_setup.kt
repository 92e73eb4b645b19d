// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_account_setup.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_account_setup

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.flyers.R

val Activity.bNext: Button get() = findViewById(R.id.bNext)
val Activity.container: FrameLayout get() = findViewById(R.id.container)
val Activity.llButtons: LinearLayout get() = findViewById(R.id.llButtons)
val Activity.tvMessage: TextView get() = findViewById(R.id.tvMessage)
val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)
