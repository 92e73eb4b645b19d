// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_project_options.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_project_options

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.flyers.R

val Fragment.etProjectName: TextInputEditText get() = requireView().findViewById(R.id.etProjectName)
val Fragment.progress: ProgressBar get() = requireView().findViewById(R.id.progress)
val Fragment.tilName: TextInputLayout get() = requireView().findViewById(R.id.tilName)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
