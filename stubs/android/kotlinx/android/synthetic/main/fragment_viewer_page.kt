// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_viewer_page.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_viewer_page

import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.photoView get() = ViewLookup.inFragment<PhotoView>(this, R.id.photoView)
val Fragment.tvStatus get() = ViewLookup.inFragment<TextView>(this, R.id.tvStatus)
