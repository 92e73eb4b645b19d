// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_email_validation.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_email_validation

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
val Fragment.llTitleImage get() = ViewLookup.inFragment<LinearLayout>(this, R.id.llTitleImage)
val Fragment.progressMain get() = ViewLookup.inFragment<ProgressBar>(this, R.id.progressMain)
val Fragment.tvDescription get() = ViewLookup.inFragment<TextView>(this, R.id.tvDescription)
val Fragment.tvTitle get() = ViewLookup.inFragment<TextView>(this, R.id.tvTitle)
