// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_rate_experience.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_rate_experience

import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
val Fragment.sbRating get() = ViewLookup.inFragment<SeekBar>(this, R.id.sbRating)
val Fragment.tvRating get() = ViewLookup.inFragment<TextView>(this, R.id.tvRating)
