// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_pull_out_animations.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_pull_out_animations

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup
import com.google.android.material.button.MaterialButton

val Fragment.bDuration get() = ViewLookup.inFragment<MaterialButton>(this, R.id.bDuration)
val Fragment.bPageAnimations get() = ViewLookup.inFragment<MaterialButton>(this, R.id.bPageAnimations)
val Fragment.bPages get() = ViewLookup.inFragment<MaterialButton>(this, R.id.bPages)
val Fragment.cbApplyToAll get() = ViewLookup.inFragment<CheckBox>(this, R.id.cbApplyToAll)
val Fragment.clDuration get() = ViewLookup.inFragment<LinearLayout>(this, R.id.clDuration)
val Fragment.etInOutDuration get() = ViewLookup.inFragment<EditText>(this, R.id.etInOutDuration)
val Fragment.etPageDuration get() = ViewLookup.inFragment<EditText>(this, R.id.etPageDuration)
val Fragment.llContent get() = ViewLookup.inFragment<LinearLayout>(this, R.id.llContent)
val Fragment.sbInOutDuration get() = ViewLookup.inFragment<SeekBar>(this, R.id.sbInOutDuration)
val Fragment.sbPageDuration get() = ViewLookup.inFragment<SeekBar>(this, R.id.sbPageDuration)
