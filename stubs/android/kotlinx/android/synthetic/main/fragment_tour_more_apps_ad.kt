// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_tour_more_apps_ad.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_tour_more_apps_ad

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bDownload get() = ViewLookup.inFragment<Button>(this, R.id.bDownload)
val Fragment.bShare get() = ViewLookup.inFragment<Button>(this, R.id.bShare)
val Fragment.ivAppLogo get() = ViewLookup.inFragment<ImageView>(this, R.id.ivAppLogo)
val Fragment.ivIcon get() = ViewLookup.inFragment<ImageView>(this, R.id.ivIcon)
val Fragment.ivImage get() = ViewLookup.inFragment<ImageView>(this, R.id.ivImage)
val Fragment.tvAppName get() = ViewLookup.inFragment<TextView>(this, R.id.tvAppName)
val Fragment.tvCaption get() = ViewLookup.inFragment<TextView>(this, R.id.tvCaption)
val Fragment.tvDescription get() = ViewLookup.inFragment<TextView>(this, R.id.tvDescription)
val Fragment.tvTitle get() = ViewLookup.inFragment<TextView>(this, R.id.tvTitle)
