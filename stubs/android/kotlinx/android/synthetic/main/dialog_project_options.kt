// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_project_options.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_project_options

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.etProjectName get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etProjectName)
val Fragment.progress get() = ViewLookup.inFragment<ProgressBar>(this, R.id.progress)
val Fragment.tilName get() = ViewLookup.inFragment<TextInputLayout>(this, R.id.tilName)
val Fragment.tvTitle get() = ViewLookup.inFragment<TextView>(this, R.id.tvTitle)
