// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_scrollable_upgrade_offer.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_scrollable_upgrade_offer

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorderio.flyers.R

val Activity.bLater: Button get() = findViewById(R.id.bLater)
val Activity.bUpgrade: Button get() = findViewById(R.id.bUpgrade)
val Activity.clFloatingCounter: ConstraintLayout get() = findViewById(R.id.clFloatingCounter)
val Activity.ivUnderline: ImageView get() = findViewById(R.id.ivUnderline)
val Activity.llBackgroundRemoverFeature: LinearLayout get() = findViewById(R.id.llBackgroundRemoverFeature)
val Activity.llOverview: LinearLayout get() = findViewById(R.id.llOverview)
val Activity.llPdfFeature: LinearLayout get() = findViewById(R.id.llPdfFeature)
val Activity.llTemplatesFeature: LinearLayout get() = findViewById(R.id.llTemplatesFeature)
val Activity.llTopHalf: LinearLayout get() = findViewById(R.id.llTopHalf)
val Activity.tvCounter: TextView get() = findViewById(R.id.tvCounter)
val Activity.tvFloatingCounter: TextView get() = findViewById(R.id.tvFloatingCounter)
val Activity.tvOfferBadge: TextView get() = findViewById(R.id.tvOfferBadge)
val Activity.tvOfferHeadline: TextView get() = findViewById(R.id.tvOfferHeadline)
val Activity.tvPriceDiscounted: TextView get() = findViewById(R.id.tvPriceDiscounted)
val Activity.tvSave: TextView get() = findViewById(R.id.tvSave)
val Activity.tvTemplatesFeature: TextView get() = findViewById(R.id.tvTemplatesFeature)
val Activity.tvUpgradeTitle: TextView get() = findViewById(R.id.tvUpgradeTitle)
