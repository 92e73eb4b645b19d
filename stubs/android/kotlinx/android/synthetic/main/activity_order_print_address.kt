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

val Activity.bEnterFullAddress: Button get() = findViewById(R.id.bEnterFullAddress)
val Activity.etAddress: AppCompatAutoCompleteTextView get() = findViewById(R.id.etAddress)
val Activity.etAddressLine1: TextInputEditText get() = findViewById(R.id.etAddressLine1)
val Activity.etAddressLine2: TextInputEditText get() = findViewById(R.id.etAddressLine2)
val Activity.etCity: TextInputEditText get() = findViewById(R.id.etCity)
val Activity.etCompanyName: TextInputEditText get() = findViewById(R.id.etCompanyName)
val Activity.etCountry: TextInputEditText get() = findViewById(R.id.etCountry)
val Activity.etEmail: TextInputEditText get() = findViewById(R.id.etEmail)
val Activity.etFederalTaxId: TextInputEditText get() = findViewById(R.id.etFederalTaxId)
val Activity.etFirstName: TextInputEditText get() = findViewById(R.id.etFirstName)
val Activity.etLastName: TextInputEditText get() = findViewById(R.id.etLastName)
val Activity.etPhoneNumber: TextInputEditText get() = findViewById(R.id.etPhoneNumber)
val Activity.etPostcode: TextInputEditText get() = findViewById(R.id.etPostcode)
val Activity.etState: TextInputEditText get() = findViewById(R.id.etState)
val Activity.etStateTaxId: TextInputEditText get() = findViewById(R.id.etStateTaxId)
val Activity.flAddress: FrameLayout get() = findViewById(R.id.flAddress)
val Activity.llFullAddress: LinearLayout get() = findViewById(R.id.llFullAddress)
val Activity.progressAutocomplete: ProgressBar get() = findViewById(R.id.progressAutocomplete)
val Activity.sBusiness: SwitchCompat get() = findViewById(R.id.sBusiness)
val Activity.tilAddressLine1: TextInputLayout get() = findViewById(R.id.tilAddressLine1)
val Activity.tilAddressLine2: TextInputLayout get() = findViewById(R.id.tilAddressLine2)
val Activity.tilCity: TextInputLayout get() = findViewById(R.id.tilCity)
val Activity.tilCompanyName: TextInputLayout get() = findViewById(R.id.tilCompanyName)
val Activity.tilEmail: TextInputLayout get() = findViewById(R.id.tilEmail)
val Activity.tilFederalTaxId: TextInputLayout get() = findViewById(R.id.tilFederalTaxId)
val Activity.tilFirstName: TextInputLayout get() = findViewById(R.id.tilFirstName)
val Activity.tilLastName: TextInputLayout get() = findViewById(R.id.tilLastName)
val Activity.tilPhoneNumber: TextInputLayout get() = findViewById(R.id.tilPhoneNumber)
val Activity.tilPostcode: TextInputLayout get() = findViewById(R.id.tilPostcode)
val Activity.tilState: TextInputLayout get() = findViewById(R.id.tilState)
val Activity.tilStateTaxId: TextInputLayout get() = findViewById(R.id.tilStateTaxId)
