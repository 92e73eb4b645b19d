// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_edit_rgb.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_edit_rgb

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.etBlue get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etBlue)
val Fragment.etGreen get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etGreen)
val Fragment.etRed get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etRed)
