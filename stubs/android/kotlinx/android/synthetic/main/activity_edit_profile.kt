// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_edit_profile.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_edit_profile

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.flyers.R

val Activity.bProfilePicture: Button get() = findViewById(R.id.bProfilePicture)
val Activity.etCountry: TextInputEditText get() = findViewById(R.id.etCountry)
val Activity.etCurrentPassword: TextInputEditText get() = findViewById(R.id.etCurrentPassword)
val Activity.etDesc: TextInputEditText get() = findViewById(R.id.etDesc)
val Activity.etEmail: TextInputEditText get() = findViewById(R.id.etEmail)
val Activity.etFirstName: TextInputEditText get() = findViewById(R.id.etFirstName)
val Activity.etLanguage: TextInputEditText get() = findViewById(R.id.etLanguage)
val Activity.etLastName: TextInputEditText get() = findViewById(R.id.etLastName)
val Activity.etPassword: TextInputEditText get() = findViewById(R.id.etPassword)
val Activity.ivProfilePicture: ImageView get() = findViewById(R.id.ivProfilePicture)
val Activity.tilCurrentPassword: TextInputLayout get() = findViewById(R.id.tilCurrentPassword)
val Activity.tilPassword: TextInputLayout get() = findViewById(R.id.tilPassword)
