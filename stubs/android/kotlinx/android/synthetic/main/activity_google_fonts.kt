// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_google_fonts.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_google_fonts

import android.app.Activity
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Activity.etSearch get() = findViewById<TextInputEditText>(R.id.etSearch)
