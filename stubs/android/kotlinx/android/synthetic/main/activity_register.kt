// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_register.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Activity.bExplore get() = findViewById<Button>(R.id.bExplore)
val Activity.bRegister get() = findViewById<MaterialButton>(R.id.bRegister)
val Activity.etEmail get() = findViewById<TextInputEditText>(R.id.etEmail)
val Activity.etName get() = findViewById<TextInputEditText>(R.id.etName)
val Activity.etPassword get() = findViewById<TextInputEditText>(R.id.etPassword)
val Activity.tvDisclaimer get() = findViewById<TextView>(R.id.tvDisclaimer)
