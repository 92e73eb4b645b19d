// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_facebook_album_picker.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_facebook_album_picker

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.etSearch get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etSearch)
