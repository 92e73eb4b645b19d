// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_setup_projects.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_setup_projects

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.flyers.R

val Fragment.cbOther: MaterialButton get() = requireView().findViewById(R.id.cbOther)
val Fragment.etOther: EditText get() = requireView().findViewById(R.id.etOther)
val Fragment.llUserProjects: MaterialButtonToggleGroup get() = requireView().findViewById(R.id.llUserProjects)
val Fragment.tvDescription: TextView get() = requireView().findViewById(R.id.tvDescription)
