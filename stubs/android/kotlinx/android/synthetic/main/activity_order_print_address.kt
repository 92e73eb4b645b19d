// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_order_print_address.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_order_print_address

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.flyers.R

/**
 * Every read runs findViewById anew, unlike the plugin, which keeps found views in a per-activity
 * cache.
 */
val Activity.bEnterFullAddress get() = findViewById<Button>(R.id.bEnterFullAddress)
val Activity.etAddress get() = findViewById<AppCompatAutoCompleteTextView>(R.id.etAddress)
val Activity.etAddressLine1 get() = findViewById<TextInputEditText>(R.id.etAddressLine1)
val Activity.etAddressLine2 get() = findViewById<TextInputEditText>(R.id.etAddressLine2)
val Activity.etCity get() = findViewById<TextInputEditText>(R.id.etCity)
val Activity.etCompanyName get() = findViewById<TextInputEditText>(R.id.etCompanyName)
val Activity.etCountry get() = findViewById<TextInputEditText>(R.id.etCountry)
val Activity.etEmail get() = findViewById<TextInputEditText>(R.id.etEmail)
val Activity.etFederalTaxId get() = findViewById<TextInputEditText>(R.id.etFederalTaxId)
val Activity.etFirstName get() = findViewById<TextInputEditText>(R.id.etFirstName)
val Activity.etLastName get() = findViewById<TextInputEditText>(R.id.etLastName)
val Activity.etPhoneNumber get() = findViewById<TextInputEditText>(R.id.etPhoneNumber)
val Activity.etPostcode get() = findViewById<TextInputEditText>(R.id.etPostcode)
val Activity.etState get() = findViewById<TextInputEditText>(R.id.etState)
val Activity.etStateTaxId get() = findViewById<TextInputEditText>(R.id.etStateTaxId)
val Activity.flAddress get() = findViewById<FrameLayout>(R.id.flAddress)
val Activity.llFullAddress get() = findViewById<LinearLayout>(R.id.llFullAddress)
val Activity.progressAutocomplete get() = findViewById<ProgressBar>(R.id.progressAutocomplete)
val Activity.sBusiness get() = findViewById<SwitchCompat>(R.id.sBusiness)
/**
 * Only Activity receivers are declared here, while the plugin's package for this layout also gives
 * each property on Fragment.
 */
val Activity.tilAddressLine1 get() = findViewById<TextInputLayout>(R.id.tilAddressLine1)
val Activity.tilAddressLine2 get() = findViewById<TextInputLayout>(R.id.tilAddressLine2)
val Activity.tilCity get() = findViewById<TextInputLayout>(R.id.tilCity)
val Activity.tilCompanyName get() = findViewById<TextInputLayout>(R.id.tilCompanyName)
val Activity.tilEmail get() = findViewById<TextInputLayout>(R.id.tilEmail)
val Activity.tilFederalTaxId get() = findViewById<TextInputLayout>(R.id.tilFederalTaxId)
val Activity.tilFirstName get() = findViewById<TextInputLayout>(R.id.tilFirstName)
val Activity.tilLastName get() = findViewById<TextInputLayout>(R.id.tilLastName)
val Activity.tilPhoneNumber get() = findViewById<TextInputLayout>(R.id.tilPhoneNumber)
val Activity.tilPostcode get() = findViewById<TextInputLayout>(R.id.tilPostcode)
val Activity.tilState get() = findViewById<TextInputLayout>(R.id.tilState)
val Activity.tilStateTaxId get() = findViewById<TextInputLayout>(R.id.tilStateTaxId)
