// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_edit_profile.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_edit_profile

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.flyers.R

/**
 * Every read calls findViewById again, unlike the plugin, which caches found views per activity
 * and also declares these properties on Fragment.
 */
val Activity.bProfilePicture get() = findViewById<Button>(R.id.bProfilePicture)
val Activity.etCountry get() = findViewById<TextInputEditText>(R.id.etCountry)
val Activity.etCurrentPassword get() = findViewById<TextInputEditText>(R.id.etCurrentPassword)
val Activity.etDesc get() = findViewById<TextInputEditText>(R.id.etDesc)
val Activity.etEmail get() = findViewById<TextInputEditText>(R.id.etEmail)
val Activity.etFirstName get() = findViewById<TextInputEditText>(R.id.etFirstName)
val Activity.etLanguage get() = findViewById<TextInputEditText>(R.id.etLanguage)
val Activity.etLastName get() = findViewById<TextInputEditText>(R.id.etLastName)
val Activity.etPassword get() = findViewById<TextInputEditText>(R.id.etPassword)
val Activity.ivProfilePicture get() = findViewById<ImageView>(R.id.ivProfilePicture)
val Activity.tilCurrentPassword get() = findViewById<TextInputLayout>(R.id.tilCurrentPassword)
val Activity.tilPassword get() = findViewById<TextInputLayout>(R.id.tilPassword)
