// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_country_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_country_picker

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.etSearch: TextInputEditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.rlSearch: RelativeLayout get() = requireView().findViewById(R.id.rlSearch)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
