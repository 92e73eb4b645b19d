// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_account_setup.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_account_setup

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.flyers.R

val Activity.bNext get() = findViewById<Button>(R.id.bNext)
val Activity.container get() = findViewById<FrameLayout>(R.id.container)
val Activity.llButtons get() = findViewById<LinearLayout>(R.id.llButtons)
val Activity.tvMessage get() = findViewById<TextView>(R.id.tvMessage)
val Activity.tvTitle get() = findViewById<TextView>(R.id.tvTitle)
