// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_lead.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_lead

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
val Fragment.etPhoneCountryCode get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etPhoneCountryCode)
val Fragment.etPhoneNumber get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etPhoneNumber)
val Fragment.progressMain get() = ViewLookup.inFragment<ProgressBar>(this, R.id.progressMain)
val Fragment.tvTitle get() = ViewLookup.inFragment<TextView>(this, R.id.tvTitle)
