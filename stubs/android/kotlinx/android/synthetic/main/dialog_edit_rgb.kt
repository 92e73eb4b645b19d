// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_edit_rgb.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_edit_rgb

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.etBlue: TextInputEditText get() = requireView().findViewById(R.id.etBlue)
val Fragment.etGreen: TextInputEditText get() = requireView().findViewById(R.id.etGreen)
val Fragment.etRed: TextInputEditText get() = requireView().findViewById(R.id.etRed)
