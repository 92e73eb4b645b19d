// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_edit_hsv.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_edit_hsv

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.etHue: TextInputEditText get() = requireView().findViewById(R.id.etHue)
val Fragment.etSat: TextInputEditText get() = requireView().findViewById(R.id.etSat)
val Fragment.etVal: TextInputEditText get() = requireView().findViewById(R.id.etVal)
val Fragment.tvSatPercent: TextView get() = requireView().findViewById(R.id.tvSatPercent)
val Fragment.tvValPercent: TextView get() = requireView().findViewById(R.id.tvValPercent)
