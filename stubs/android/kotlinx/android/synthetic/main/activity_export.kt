// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_export.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_export

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Activity.etProjectName get() = findViewById<TextInputEditText>(R.id.etProjectName)
val Activity.llContent get() = findViewById<LinearLayout>(R.id.llContent)
val Activity.optionsContainer get() = findViewById<FrameLayout>(R.id.optionsContainer)
val Activity.overviewContainer get() = findViewById<FrameLayout>(R.id.overviewContainer)
val Activity.spToolsVersion get() = findViewById<Space>(R.id.spToolsVersion)
val Activity.toolbarContainer get() = findViewById<LinearLayout>(R.id.toolbarContainer)
