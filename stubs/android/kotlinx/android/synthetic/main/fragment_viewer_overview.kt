// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_viewer_overview.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_viewer_overview

import android.widget.Button
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
