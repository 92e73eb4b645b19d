// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_setup_business.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_setup_business

import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bBack: Button get() = requireView().findViewById(R.id.bBack)
val Fragment.content: LinearLayout get() = requireView().findViewById(R.id.content)
val Fragment.etSearch: TextInputEditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.llTopHalf: LinearLayout get() = requireView().findViewById(R.id.llTopHalf)
val Fragment.rlExpandedCategory: RelativeLayout get() = requireView().findViewById(R.id.rlExpandedCategory)
val Fragment.rlSearch: RelativeLayout get() = requireView().findViewById(R.id.rlSearch)
val Fragment.tvDescription: TextView get() = requireView().findViewById(R.id.tvDescription)
val Fragment.tvExpandedCategoryName: TextView get() = requireView().findViewById(R.id.tvExpandedCategoryName)
