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
import kotlinx.android.synthetic.ViewLookup

val Fragment.bFontLanguage get() = ViewLookup.inFragment<Button>(this, R.id.bFontLanguage)
val Fragment.etSearch get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etSearch)
val Fragment.flProgress get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flProgress)
val Fragment.flSearch get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flSearch)
val Fragment.progressBarUpload get() = ViewLookup.inFragment<ProgressBar>(this, R.id.progressBarUpload)
val Fragment.vShadowFonts get() = ViewLookup.inFragment<View>(this, R.id.vShadowFonts)
