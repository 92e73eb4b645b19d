// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_more_apps.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_more_apps

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.dorderio.flyers.R

val Activity.vp get() = findViewById<ViewPager>(R.id.vp)
