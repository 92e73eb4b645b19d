// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_image_viewer.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_image_viewer

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.flPreview: FrameLayout get() = requireView().findViewById(R.id.flPreview)
val Fragment.ivImage: ImageView get() = requireView().findViewById(R.id.ivImage)
