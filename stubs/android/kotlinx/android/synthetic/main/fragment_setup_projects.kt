// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_setup_projects.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_setup_projects

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.cbOther get() = ViewLookup.inFragment<MaterialButton>(this, R.id.cbOther)
val Fragment.etOther get() = ViewLookup.inFragment<EditText>(this, R.id.etOther)
val Fragment.llUserProjects get() = ViewLookup.inFragment<MaterialButtonToggleGroup>(this, R.id.llUserProjects)
val Fragment.tvDescription get() = ViewLookup.inFragment<TextView>(this, R.id.tvDescription)
