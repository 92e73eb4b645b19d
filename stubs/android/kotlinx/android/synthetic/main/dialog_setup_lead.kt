// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_lead.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_lead

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.etPhoneCountryCode: TextInputEditText get() = requireView().findViewById(R.id.etPhoneCountryCode)
val Fragment.etPhoneNumber: TextInputEditText get() = requireView().findViewById(R.id.etPhoneNumber)
val Fragment.progressMain: ProgressBar get() = requireView().findViewById(R.id.progressMain)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
