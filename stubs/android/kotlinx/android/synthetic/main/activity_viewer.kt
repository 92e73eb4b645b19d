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

val Activity.bEdit get() = findViewById<FloatingActionButton>(R.id.bEdit)
val Activity.bFullscreen get() = findViewById<Button>(R.id.bFullscreen)
val Activity.clOverlay get() = findViewById<ConstraintLayout>(R.id.clOverlay)
val Activity.container get() = findViewById<FrameLayout>(R.id.container)
val Activity.flWaterMark get() = findViewById<FrameLayout>(R.id.flWaterMark)
val Activity.tvPage get() = findViewById<TextView>(R.id.tvPage)
val Activity.tvWatermark get() = findViewById<TextView>(R.id.tvWatermark)
