// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_edit_hsv.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_edit_hsv

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.etHue get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etHue)
val Fragment.etSat get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etSat)
val Fragment.etVal get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etVal)
val Fragment.tvSatPercent get() = ViewLookup.inFragment<TextView>(this, R.id.tvSatPercent)
val Fragment.tvValPercent get() = ViewLookup.inFragment<TextView>(this, R.id.tvValPercent)
