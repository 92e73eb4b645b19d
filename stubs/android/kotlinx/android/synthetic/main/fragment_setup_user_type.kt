// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_setup_user_type.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_setup_user_type

import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.rgUserType get() = ViewLookup.inFragment<MaterialButtonToggleGroup>(this, R.id.rgUserType)
