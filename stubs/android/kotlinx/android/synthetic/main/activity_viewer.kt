// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_viewer.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_viewer

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorderio.flyers.R

val Activity.bEdit: FloatingActionButton get() = findViewById(R.id.bEdit)
val Activity.bFullscreen: Button get() = findViewById(R.id.bFullscreen)
val Activity.clOverlay: ConstraintLayout get() = findViewById(R.id.clOverlay)
val Activity.container: FrameLayout get() = findViewById(R.id.container)
val Activity.flWaterMark: FrameLayout get() = findViewById(R.id.flWaterMark)
val Activity.tvPage: TextView get() = findViewById(R.id.tvPage)
val Activity.tvWatermark: TextView get() = findViewById(R.id.tvWatermark)
