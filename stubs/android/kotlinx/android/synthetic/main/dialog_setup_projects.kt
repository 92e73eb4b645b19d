// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_projects.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_projects

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.cbOther: CheckBox get() = requireView().findViewById(R.id.cbOther)
val Fragment.etOther: EditText get() = requireView().findViewById(R.id.etOther)
val Fragment.llUserProjects: LinearLayout get() = requireView().findViewById(R.id.llUserProjects)
