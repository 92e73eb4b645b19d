// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_tour_more_apps_ad.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_tour_more_apps_ad

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.bDownload: Button get() = requireView().findViewById(R.id.bDownload)
val Fragment.bShare: Button get() = requireView().findViewById(R.id.bShare)
val Fragment.ivAppLogo: ImageView get() = requireView().findViewById(R.id.ivAppLogo)
val Fragment.ivIcon: ImageView get() = requireView().findViewById(R.id.ivIcon)
val Fragment.ivImage: ImageView get() = requireView().findViewById(R.id.ivImage)
val Fragment.tvAppName: TextView get() = requireView().findViewById(R.id.tvAppName)
val Fragment.tvCaption: TextView get() = requireView().findViewById(R.id.tvCaption)
val Fragment.tvDescription: TextView get() = requireView().findViewById(R.id.tvDescription)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
