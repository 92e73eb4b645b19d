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

val Activity.bAuthenticateEmail: Button get() = findViewById(R.id.bAuthenticateEmail)
val Activity.bContinueAsGuest: Button get() = findViewById(R.id.bContinueAsGuest)
val Activity.etEmail: TextInputEditText get() = findViewById(R.id.etEmail)
val Activity.ivAppLogo: ImageView get() = findViewById(R.id.ivAppLogo)
val Activity.ivImage: ImageView get() = findViewById(R.id.ivImage)
val Activity.llAppLogo: LinearLayout get() = findViewById(R.id.llAppLogo)
val Activity.llContent: LinearLayout get() = findViewById(R.id.llContent)
val Activity.tvAppName: TextView get() = findViewById(R.id.tvAppName)
