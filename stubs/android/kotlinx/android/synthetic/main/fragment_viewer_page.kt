// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_viewer_page.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_viewer_page

import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.photoView: PhotoView get() = requireView().findViewById(R.id.photoView)
val Fragment.tvStatus: TextView get() = requireView().findViewById(R.id.tvStatus)
