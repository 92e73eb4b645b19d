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

/**
 * Each read runs findViewById afresh, unlike the plugin, which caches found views per activity and
 * also offers these properties on Fragment.
 */
val Activity.bLater get() = findViewById<Button>(R.id.bLater)
val Activity.bUpgrade get() = findViewById<Button>(R.id.bUpgrade)
val Activity.clFloatingCounter get() = findViewById<ConstraintLayout>(R.id.clFloatingCounter)
val Activity.ivUnderline get() = findViewById<ImageView>(R.id.ivUnderline)
val Activity.llBackgroundRemoverFeature get() = findViewById<LinearLayout>(R.id.llBackgroundRemoverFeature)
val Activity.llOverview get() = findViewById<LinearLayout>(R.id.llOverview)
val Activity.llPdfFeature get() = findViewById<LinearLayout>(R.id.llPdfFeature)
val Activity.llTemplatesFeature get() = findViewById<LinearLayout>(R.id.llTemplatesFeature)
val Activity.llTopHalf get() = findViewById<LinearLayout>(R.id.llTopHalf)
val Activity.tvCounter get() = findViewById<TextView>(R.id.tvCounter)
val Activity.tvFloatingCounter get() = findViewById<TextView>(R.id.tvFloatingCounter)
val Activity.tvOfferBadge get() = findViewById<TextView>(R.id.tvOfferBadge)
val Activity.tvOfferHeadline get() = findViewById<TextView>(R.id.tvOfferHeadline)
val Activity.tvPriceDiscounted get() = findViewById<TextView>(R.id.tvPriceDiscounted)
val Activity.tvSave get() = findViewById<TextView>(R.id.tvSave)
val Activity.tvTemplatesFeature get() = findViewById<TextView>(R.id.tvTemplatesFeature)
val Activity.tvUpgradeTitle get() = findViewById<TextView>(R.id.tvUpgradeTitle)
