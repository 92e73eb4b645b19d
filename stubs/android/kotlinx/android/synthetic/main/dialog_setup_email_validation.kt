// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_email_validation.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_email_validation

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.llTitleImage: LinearLayout get() = requireView().findViewById(R.id.llTitleImage)
val Fragment.progressMain: ProgressBar get() = requireView().findViewById(R.id.progressMain)
val Fragment.tvDescription: TextView get() = requireView().findViewById(R.id.tvDescription)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
