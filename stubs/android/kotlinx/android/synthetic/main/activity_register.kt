// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_register.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Activity.bExplore: Button get() = findViewById(R.id.bExplore)
val Activity.bRegister: MaterialButton get() = findViewById(R.id.bRegister)
val Activity.etEmail: TextInputEditText get() = findViewById(R.id.etEmail)
val Activity.etName: TextInputEditText get() = findViewById(R.id.etName)
val Activity.etPassword: TextInputEditText get() = findViewById(R.id.etPassword)
val Activity.tvDisclaimer: TextView get() = findViewById(R.id.tvDisclaimer)
