// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_export.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_export

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Activity.etProjectName: TextInputEditText get() = findViewById(R.id.etProjectName)
val Activity.llContent: LinearLayout get() = findViewById(R.id.llContent)
val Activity.optionsContainer: FrameLayout get() = findViewById(R.id.optionsContainer)
val Activity.overviewContainer: FrameLayout get() = findViewById(R.id.overviewContainer)
val Activity.spToolsVersion: Space get() = findViewById(R.id.spToolsVersion)
val Activity.toolbarContainer: LinearLayout get() = findViewById(R.id.toolbarContainer)
