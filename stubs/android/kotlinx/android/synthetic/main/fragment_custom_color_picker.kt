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

val Fragment.bClear: Button get() = requireView().findViewById(R.id.bClear)
val Fragment.bHsv: Button get() = requireView().findViewById(R.id.bHsv)
val Fragment.bNoColor: Button get() = requireView().findViewById(R.id.bNoColor)
val Fragment.bPick: Button get() = requireView().findViewById(R.id.bPick)
val Fragment.bRgb: Button get() = requireView().findViewById(R.id.bRgb)
val Fragment.etHex: TextInputEditText get() = requireView().findViewById(R.id.etHex)
val Fragment.flOldColorPreviewBox: FrameLayout get() = requireView().findViewById(R.id.flOldColorPreviewBox)
val Fragment.huePicker: colorpicker.HuePicker get() = requireView().findViewById(R.id.huePicker)
val Fragment.ivArrowRight: ImageView get() = requireView().findViewById(R.id.ivArrowRight)
val Fragment.ivNoColorCircle: ImageView get() = requireView().findViewById(R.id.ivNoColorCircle)
val Fragment.satValPicker: colorpicker.SatValPicker get() = requireView().findViewById(R.id.satValPicker)
val Fragment.sv: ScrollView get() = requireView().findViewById(R.id.sv)
val Fragment.tvBlue: TextView get() = requireView().findViewById(R.id.tvBlue)
val Fragment.tvGreen: TextView get() = requireView().findViewById(R.id.tvGreen)
val Fragment.tvHue: TextView get() = requireView().findViewById(R.id.tvHue)
val Fragment.tvRed: TextView get() = requireView().findViewById(R.id.tvRed)
val Fragment.tvSat: TextView get() = requireView().findViewById(R.id.tvSat)
val Fragment.tvVal: TextView get() = requireView().findViewById(R.id.tvVal)
val Fragment.vNewColorPreviewBox: View get() = requireView().findViewById(R.id.vNewColorPreviewBox)
val Fragment.vOldColorPreviewBox: View get() = requireView().findViewById(R.id.vOldColorPreviewBox)
