// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_pull_out_animations.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_pull_out_animations

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import com.google.android.material.button.MaterialButton

val Fragment.bDuration: MaterialButton get() = requireView().findViewById(R.id.bDuration)
val Fragment.bPageAnimations: MaterialButton get() = requireView().findViewById(R.id.bPageAnimations)
val Fragment.bPages: MaterialButton get() = requireView().findViewById(R.id.bPages)
val Fragment.cbApplyToAll: CheckBox get() = requireView().findViewById(R.id.cbApplyToAll)
val Fragment.clDuration: LinearLayout get() = requireView().findViewById(R.id.clDuration)
val Fragment.etInOutDuration: EditText get() = requireView().findViewById(R.id.etInOutDuration)
val Fragment.etPageDuration: EditText get() = requireView().findViewById(R.id.etPageDuration)
val Fragment.llContent: LinearLayout get() = requireView().findViewById(R.id.llContent)
val Fragment.sbInOutDuration: SeekBar get() = requireView().findViewById(R.id.sbInOutDuration)
val Fragment.sbPageDuration: SeekBar get() = requireView().findViewById(R.id.sbPageDuration)
