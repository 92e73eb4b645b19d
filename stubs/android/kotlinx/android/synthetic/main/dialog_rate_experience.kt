// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_rate_experience.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_rate_experience

import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.sbRating: SeekBar get() = requireView().findViewById(R.id.sbRating)
val Fragment.tvRating: TextView get() = requireView().findViewById(R.id.tvRating)
