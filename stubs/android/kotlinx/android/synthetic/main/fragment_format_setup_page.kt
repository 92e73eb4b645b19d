// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_format_setup_page.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_format_setup_page

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.container get() = ViewLookup.inFragment<FrameLayout>(this, R.id.container)
