// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_image_viewer.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_image_viewer

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.flPreview get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flPreview)
val Fragment.ivImage get() = ViewLookup.inFragment<ImageView>(this, R.id.ivImage)
