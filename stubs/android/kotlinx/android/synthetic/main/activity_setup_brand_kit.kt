// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_setup_brand_kit.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_setup_brand_kit

import android.app.Activity
import android.widget.Button
import android.widget.RelativeLayout
import com.dorderio.flyers.R

val Activity.bNext get() = findViewById<Button>(R.id.bNext)
val Activity.bSkip get() = findViewById<Button>(R.id.bSkip)
val Activity.vgBackground get() = findViewById<RelativeLayout>(R.id.vgBackground)
