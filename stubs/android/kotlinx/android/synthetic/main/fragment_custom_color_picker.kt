// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_custom_color_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_custom_color_picker

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClear get() = ViewLookup.inFragment<Button>(this, R.id.bClear)
val Fragment.bHsv get() = ViewLookup.inFragment<Button>(this, R.id.bHsv)
val Fragment.bNoColor get() = ViewLookup.inFragment<Button>(this, R.id.bNoColor)
val Fragment.bPick get() = ViewLookup.inFragment<Button>(this, R.id.bPick)
val Fragment.bRgb get() = ViewLookup.inFragment<Button>(this, R.id.bRgb)
val Fragment.etHex get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etHex)
val Fragment.flOldColorPreviewBox get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flOldColorPreviewBox)
val Fragment.huePicker get() = ViewLookup.inFragment<colorpicker.HuePicker>(this, R.id.huePicker)
val Fragment.ivArrowRight get() = ViewLookup.inFragment<ImageView>(this, R.id.ivArrowRight)
val Fragment.ivNoColorCircle get() = ViewLookup.inFragment<ImageView>(this, R.id.ivNoColorCircle)
val Fragment.satValPicker get() = ViewLookup.inFragment<colorpicker.SatValPicker>(this, R.id.satValPicker)
val Fragment.sv get() = ViewLookup.inFragment<ScrollView>(this, R.id.sv)
val Fragment.tvBlue get() = ViewLookup.inFragment<TextView>(this, R.id.tvBlue)
val Fragment.tvGreen get() = ViewLookup.inFragment<TextView>(this, R.id.tvGreen)
val Fragment.tvHue get() = ViewLookup.inFragment<TextView>(this, R.id.tvHue)
val Fragment.tvRed get() = ViewLookup.inFragment<TextView>(this, R.id.tvRed)
val Fragment.tvSat get() = ViewLookup.inFragment<TextView>(this, R.id.tvSat)
val Fragment.tvVal get() = ViewLookup.inFragment<TextView>(this, R.id.tvVal)
val Fragment.vNewColorPreviewBox get() = ViewLookup.inFragment<View>(this, R.id.vNewColorPreviewBox)
val Fragment.vOldColorPreviewBox get() = ViewLookup.inFragment<View>(this, R.id.vOldColorPreviewBox)
