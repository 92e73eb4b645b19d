// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_landing.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_landing

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Activity.bAuthenticateEmail get() = findViewById<Button>(R.id.bAuthenticateEmail)
val Activity.bContinueAsGuest get() = findViewById<Button>(R.id.bContinueAsGuest)
val Activity.etEmail get() = findViewById<TextInputEditText>(R.id.etEmail)
val Activity.ivAppLogo get() = findViewById<ImageView>(R.id.ivAppLogo)
val Activity.ivImage get() = findViewById<ImageView>(R.id.ivImage)
val Activity.llAppLogo get() = findViewById<LinearLayout>(R.id.llAppLogo)
val Activity.llContent get() = findViewById<LinearLayout>(R.id.llContent)
val Activity.tvAppName get() = findViewById<TextView>(R.id.tvAppName)
