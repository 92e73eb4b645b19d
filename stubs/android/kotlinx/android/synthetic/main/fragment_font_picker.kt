// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_font_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_font_picker

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bFontLanguage: Button get() = requireView().findViewById(R.id.bFontLanguage)
val Fragment.etSearch: TextInputEditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.flProgress: FrameLayout get() = requireView().findViewById(R.id.flProgress)
val Fragment.flSearch: FrameLayout get() = requireView().findViewById(R.id.flSearch)
val Fragment.progressBarUpload: ProgressBar get() = requireView().findViewById(R.id.progressBarUpload)
val Fragment.vShadowFonts: View get() = requireView().findViewById(R.id.vShadowFonts)
