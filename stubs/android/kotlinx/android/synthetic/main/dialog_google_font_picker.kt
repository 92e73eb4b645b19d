// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_google_font_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_google_font_picker

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bBack: Button get() = requireView().findViewById(R.id.bBack)
val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.bFontLanguage: Button get() = requireView().findViewById(R.id.bFontLanguage)
val Fragment.etSearch: TextInputEditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.rlFontFamily: RelativeLayout get() = requireView().findViewById(R.id.rlFontFamily)
val Fragment.rlSearch: RelativeLayout get() = requireView().findViewById(R.id.rlSearch)
val Fragment.tvFontFamily: TextView get() = requireView().findViewById(R.id.tvFontFamily)
