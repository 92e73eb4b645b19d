// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_business_category_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_business_category_picker

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bBack: Button get() = requireView().findViewById(R.id.bBack)
val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.etSearch: TextInputEditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.rlExpandedCategory: RelativeLayout get() = requireView().findViewById(R.id.rlExpandedCategory)
val Fragment.rlSearch: RelativeLayout get() = requireView().findViewById(R.id.rlSearch)
val Fragment.tvExpandedCategoryName: TextView get() = requireView().findViewById(R.id.tvExpandedCategoryName)
