// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_projects.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_projects

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.cbOther get() = ViewLookup.inFragment<CheckBox>(this, R.id.cbOther)
val Fragment.etOther get() = ViewLookup.inFragment<EditText>(this, R.id.etOther)
val Fragment.llUserProjects get() = ViewLookup.inFragment<LinearLayout>(this, R.id.llUserProjects)
