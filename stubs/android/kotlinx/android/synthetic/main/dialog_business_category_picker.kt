// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_business_category_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_business_category_picker

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bBack get() = ViewLookup.inFragment<Button>(this, R.id.bBack)
val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
val Fragment.etSearch get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etSearch)
val Fragment.rlExpandedCategory get() = ViewLookup.inFragment<RelativeLayout>(this, R.id.rlExpandedCategory)
val Fragment.rlSearch get() = ViewLookup.inFragment<RelativeLayout>(this, R.id.rlSearch)
val Fragment.tvExpandedCategoryName get() = ViewLookup.inFragment<TextView>(this, R.id.tvExpandedCategoryName)
